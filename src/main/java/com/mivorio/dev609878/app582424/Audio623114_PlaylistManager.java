/*
 * Does playlist work on the IntentService worker thread, one queued intent at a time. A LOAD
 * intent reads a playlist file and checks its age. An EXPAND intent builds a new playlist from
 * string-array resources, starting from the current one. A SAVE intent writes the current playlist
 * to a file. A successful load or expansion replaces the static currentPlaylist, which later
 * EXPAND and SAVE intents read. Each step stores a PlaylistStatus both in a field and in shared
 * preferences, so the static helpers can query it without a service instance. Results go out as
 * local broadcasts. A CANCEL intent is acted on in onStartCommand on the main thread, so it
 * reaches work that is already running.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists in the background and
 * reports the results through local broadcasts.
 */
public class Audio623114_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate, and every broadcast in this class goes through it. The broadcasts therefore
     * stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last status passed to setStatus. broadcastError copies it into its intent and
     * onDestroy checks it, while other classes read the copy in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save. It is volatile because the main thread marks it
     * cancelled in onStartCommand and onDestroy while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created for each expansion. The main thread may cancel it, and the worker thread reads the
     * cancel flag back after expand() returns.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives the service instance. It is set after a successful load or expansion
     * or through setCurrentPlaylist, and read by SAVE and EXPAND intents and by
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared. Once set, later LOAD and EXPAND intents
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone so the file write can finish. Otherwise
        // a loader that is still reading or writing is marked cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null &&
                    (playlistLoader.isReading() || playlistLoader.isWriting()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expansion that is still pending or running is cancelled whatever the status is.
        if(playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent joins the worker queue, so a cancel reaches
        // whatever onHandleIntent is running at that moment.
        if(intent != null)
        {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if(playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent is queued for onHandleIntent, a cancel included, and there the cancel does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            Playlist playlist = null;
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the max age falls back to one day. A value of zero or
                // less turns the age check off, and createLoadIntent asks for exactly that.
                long maxFileAgeToUse = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if(filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxFileAgeToUse);

                    // Cancellation is checked before the result. A playlist read before the cancel
                    // arrived is dropped, and CANCELLED_LOADING is broadcast instead.
                    if(cancelled || (playlistLoader != null &&
                            playlistLoader.isCancelled()) ||
                            (playlistExpander != null &&
                                    playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. If nothing has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the rest of this branch works on one playlist even if
                // currentPlaylist is changed from another thread.
                final Playlist playlistToExpand = currentPlaylist;

                // Verify that there is a playlist that can be expanded
                if(playlistToExpand != null)
                {
                    // Id used in the broadcasts below
                    final String playlistId = playlistToExpand.id;

                    // Each of the four resource ids defaults to 0 when its extra is absent. The
                    // arrays are fetched only after the cancel check.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean doSaveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point skips the expansion and returns
                    // early.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if(playlistToExpand != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // A new expander is made for each EXPAND intent and kept in the field,
                            // so a cancel from the main thread can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);

                            if(playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.useShoutCast =
                                        playlistToExpand.useShoutCast;
                                playlistExpander.maxRetriesToConnect =
                                        playlistToExpand.maxRetriesToConnect;
                                playlistExpander.frequencyToCheckTracks =
                                        playlistToExpand.frequencyToCheckTracks;
                                playlistExpander.timeoutToConnect =
                                        playlistToExpand.timeoutToConnect;

                                // expand() takes the four resource arrays and build() produces the
                                // new playlist. A null result leads to ERROR_EXPANDING below.
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over a built result. If the expander was cancelled,
                    // expandedPlaylist is discarded.
                    if((playlistExpander != null &&
                            playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives playlistToExpand, the playlist as it was before
                        // expansion, and is told before currentPlaylist changes.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that read getCurrentPlaylist
                        // see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        // The save runs inside this same intent, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if(doSaveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Do nothing - cancel is directly handled in onStartCommand()
            }
        }
    }

    /**
     * Reads filename through a fresh PlaylistLoader and returns the playlist only when the read
     * succeeded and the file is young enough. Every other outcome returns null and leaves a status
     * for the caller's broadcast: STALE, NOT_FOUND or ERROR_LOADING, or LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeToUse)
    {
        Playlist retval = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null)
        {
            try
            {
                // Captured before the read, so the age is measured from when loading began.
                // Example: with a timestamp of 1,000 and a readTime of 86,401,001, the age is
                // 86,400,001 ms. That is just over the one-day default of 86,400,000, so the file
                // is STALE.
                final long readTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled read returns null and leaves the status at LOADING; a failed one
                // returns null with ERROR_LOADING.
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long fileAgeMillisecs = readTime - playlistLoader.timestamp;
                    final long maxFileAgeMillisecs = (
                            maxFileAgeToUse > 0 ? maxFileAgeToUse : Long.MAX_VALUE);

                    // A negative age, where the file's timestamp is later than readTime, also
                    // counts as stale. When maxFileAgeToUse is 0 or less, this guard is false, so
                    // any age passes, negative ones included.
                    if((maxFileAgeToUse > 0) && (fileAgeMillisecs < 0 ||
                            fileAgeMillisecs > maxFileAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // readPlaylist runs only after the age check passes. Its result goes both
                        // to AudioService and back to onHandleIntent.
                        retval = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify AudioService of the updated playlist
                        AudioService.onPlaylistLoaded(retval);
                    }
                }
                else if(playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED. errorSaving starts true, so a
     * null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving = true;

        if(playlist != null && filename != null && !"".equals(filename))
        {
            // Set here as well because the expand-then-save path arrives with status EXPANDED.
            // SAVING also stops onDestroy from cancelling this loader.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    // Cleared only after save returns without throwing.
                    errorSaving = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if(errorSaving)
        {
            // Error saving file
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These static checks read the stored status, not the field. They therefore work from any
     * component without a service instance, and they report the last status written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The field serves this instance's broadcasts and onDestroy, and the preference copy is what
     * the static getters see.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(PREFS_KEY_STATUS, status);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains(PREFS_KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void saveStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so a getStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status field, so callers must set the failing status first. The filename
     * and the playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename can be null if just expanding the current playlist
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // The playlist id can be null when loading
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0. That turns the
     * staleness check off, so any saved file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio623114_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns NAME_PREFIX, the dotted prefix, not PREFS_NAME, which is the store that holds the
     * status.
     */
    static public String getPrefsName()
    {
        return NAME_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio623114_PlaylistManager()
    {
        super("Audio623114_PlaylistManager");
    }

    static private final String NAME_PREFIX = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.";
    static private final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager";
    static private final String PREFS_KEY_STATUS = "STATUS";

    // One day
    static private final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The action picks the branch in onHandleIntent, except CANCEL, which is acted on in
     * onStartCommand.
     */
    static private final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.action.LOAD";
    static private final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.action.EXPAND";
    static private final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.action.SAVE";
    static private final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.action.CANCEL";

    /**
     * All results are sent with CATEGORY_DEFAULT. ERROR carries EXTRA_STATUS and, when known, the
     * filename or the playlist id.
     */
    static private final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static private final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static private final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623114.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for intent extras, read by onHandleIntent and written into the result broadcasts.
     */
    static private final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    static private final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
