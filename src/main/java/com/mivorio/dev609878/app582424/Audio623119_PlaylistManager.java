/*
 * Loads playlists, expands them from string-array resources and saves them as queued background
 * jobs, reporting each outcome through local broadcasts. LOAD, EXPAND and SAVE intents run one at
 * a time on the worker thread in onHandleIntent. CANCEL takes effect at once in onStartCommand on
 * the main thread by flagging the running loader or expander. Every status change goes through
 * setStatus, which also persists it to shared preferences so the static readStatus helpers can
 * report progress to other components. The static currentPlaylist passes work between jobs: LOAD
 * sets it, EXPAND reads it as the source and replaces it with the result, and SAVE writes it out.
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

public class Audio623119_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate, and every broadcast goes through it, so it has to exist before
     * onHandleIntent sends anything.
     */
    private LocalBroadcastManager broadcaster;
    private static final String PREF_FILENAME_ROOT = "com.mivorio.dev609878.app582424.Audio623119.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Status, loader, expander and cancelled are volatile because the worker thread writes them
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared within this instance, so later jobs handled by the
     * same instance also see it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio623119_PlaylistManager()
    {
        super(Audio623119_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an intent that loads the playlist stored in the given file, accepting it at any age.
     */
    static Intent createLoadIntent(Context context, String internalFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, internalFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
        // only when maxAge is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the file is stale, missing, unreadable, or when open ends cancelled or
     * failed. In that last case the status is set to CANCELLED_LOADING or ERROR_LOADING. Example:
     * maxAge 86,400,000 with a timestamp 25 h old gives an age of 90,000,000, so the result is
     * STALE. A timestamp in the future gives a negative age, which also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load starts, so the age is measured from the moment
                // loading began, not when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less skips this check entirely. An intent without the
                    // extra gets DAY_MS instead.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else
                {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException io)
            {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the status last persisted by setStatus, so any component with a context can check
     * progress without a reference to the service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILENAME_ROOT, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Returns UNKNOWN when the key was never written. A stored string that names no
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            if (preferences.contains(PREF_STATUS_KEY))
            {
                result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String actionPrefix()
    {
        return "com.mivorio.dev609878.app582424.Audio623119.PlaylistManager.";
    }

    /**
     * Static fields initialise in textual order, so ACTION_PREFIX must stay above the action and
     * broadcast names built from it.
     */
    private static final String ACTION_PREFIX = actionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers should use
     * these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +"extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the default max age for a LOAD intent that
     * lacks the extra.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean good = true;
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error
        // broadcast that carries the filename as given.
        if (playlist != null && filename != null && !"".equals(filename))
        {

            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and is kept in the shared field. A CANCEL
            // arriving mid-save can still mark it cancelled, while onDestroy leaves it alone
            // during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                }
                catch (IOException io)
                {
                    io.printStackTrace();
                    good = false;
                }
            }
            else
            {
                return;
            }
            if (good)
            {
                // The status is set before broadcasting, so receivers that call readStatus already
                // see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            else
            {
                // broadcastError copies the status field into the intent, so ERROR_SAVING has to
                // be set before the call.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and the persisted copy together. Every status change in this
     * class goes through here, which keeps the two in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus(PREF_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the persisted status rather than the field, so they answer correctly from
     * outside the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus localStatus = readStatus(context);
        return (localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus localStatus = readStatus(context);
        return (localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING);
    }

    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREF_FILENAME_ROOT, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the caller goes on to broadcast.
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // One error broadcast serves every failure. The status name, for example CANCELLED_LOADING
        // versus ERROR_SAVING, tells receivers which step failed and how.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Each optional extra is added only when known. Loading and saving errors pass a filename,
        // and expansion errors pass a playlist id.
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the save's loader, so it is not marked cancelled; a
        // pending or running load is. An expander still pending or running is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onHandleIntent is run on a separate thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation overrides whatever status loadPlaylist set. Any of the three
                    // flags counts, including an expander kept from an earlier EXPAND in this
                    // instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the newly loaded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A null or empty filename fails here without any attempt to read a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is persisted first, so isExpanding and the combined checks report it
                // for the whole job.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null)
                {
                    String sourcePlaylistKey = sourcePlaylist.id;
                    // A missing extra reads as 0, and getStringArray throws
                    // Resources.NotFoundException for an ID it cannot resolve, so callers are
                    // expected to supply all four arrays.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename makes !"".equals(null) true, so saving depends only
                    // on the flag, and savePlaylist then ends in ERROR_SAVING. An empty filename
                    // never saves.
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist result = null;
                    // A CANCEL received before this point ends the job before any resource is
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander takes the source's id and title. The artist, album,
                                // image URL and genre are then copied across so the built playlist
                                // keeps them.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    expander.artist = sourcePlaylist.artist;
                                    expander.album = sourcePlaylist.album;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expander.genre = sourcePlaylist.genre;
                                    result = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that lands while expand runs is detected only here, after the work,
                    // and takes precedence over any result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistKey);
                    }
                    else
                    {
                        if (result != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the source playlist, before currentPlaylist is
                            // switched to the result.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (result != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfter)
                            {
                                // Saving runs after currentPlaylist already holds the result, so a
                                // failed save leaves the expanded playlist in place and ends with
                                // ERROR_SAVING.
                                savePlaylist(result, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistKey);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes whatever currentPlaylist holds when this intent reaches the front of
                // the queue, not when it was sent.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread, before the intent joins the queue, so it
            // can act while another job is still running in onHandleIntent.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent still goes through super.onStartCommand and later reaches
        // onHandleIntent, where that action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
