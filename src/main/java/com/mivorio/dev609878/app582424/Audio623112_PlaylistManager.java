/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file into the static
 * currentPlaylist. SAVE writes currentPlaylist to a file. EXPAND builds a new playlist from four
 * string-array resources and replaces currentPlaylist with it. So a LOAD (or setCurrentPlaylist)
 * must come before SAVE or EXPAND, or they end in an error. Every status change is also written to
 * SharedPreferences, so the static isExpanding-style checks can read it from other components.
 * CANCEL is handled on the main thread, where it raises flags that the worker checks between
 * steps.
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

public class Audio623112_PlaylistManager extends IntentService {

    /**
     * The action constants below are built from this value when the class is initialised, so they
     * stay fixed from then on.
     */
    private static String actionPrefix = "com.mivorio.dev609878.app582424.Audio623112.PlaylistManager.";
    public static String getActionPrefix() { return actionPrefix; }

    public static final String ACTION_EXPAND = actionPrefix+"action.EXPAND";
    public static final String ACTION_LOAD = actionPrefix+"action.LOAD";
    public static final String ACTION_SAVE = actionPrefix+"action.SAVE";
    public static final String ACTION_CANCEL = actionPrefix+"action.CANCEL";
    public static final String PLAYLIST_SAVED_ACTION = actionPrefix+"broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED_ACTION = actionPrefix+"broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = actionPrefix+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = actionPrefix+"broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION = actionPrefix+"broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev609878.app582424.Audio623112.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist, and it outlives onDestroy for as long as the process runs.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing shown ever resets this, so every later LOAD or EXPAND that this instance handles
     * also ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio623112_PlaylistManager() {
        super("Audio623112_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio623112_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the freshness test, so any saved timestamp is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is fresh;
     * otherwise it returns null. A cancel leaves the status unchanged, and a failure without an
     * exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;

        try {
            // The time is taken before the load starts, so the age is measured from when the
            // request began.
            long currentMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = currentMillis - playlistLoader.timestamp;
                // For example, with the default of 86,400,000 ms, a file saved 90,000,000 ms
                // earlier is STALE and gives null. A timestamp in the future gives a negative age,
                // which also counts as stale unless the limit is 0 or less.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists, never about stale ones.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this instance, so no broadcast can be sent before onCreate has
        // run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, not in onHandleIntent, because the worker runs intents one
            // after another and would not see it until the current job ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, but onHandleIntent has no branch for it, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } else if (playlistLoader.isWriting()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending()) {
                playlistExpander.cancel();
            } else if (playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is missing. createLoadIntent
                // always sets it to 0.
                final long maxAgeForFreshnessMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                // If the filename is null, the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeForFreshnessMillis);
                    // Cancellation is checked after the load, so it wins over any result. A
                    // playlist that did load is then dropped and currentPlaylist stays as it was.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result covers the STALE, NOT_FOUND and ERROR_LOADING cases. A
                    // cancelled loader that did not fail leaves the status at LOADING. The status
                    // name tells receivers which case it was.
                    if (playlist == null) {
                        // Sending PLAYLIST_NOT_LOADED broadcast
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        // Sending PLAYLIST_LOADED broadcast
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only after a successful load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If currentPlaylist is null or the filename is empty, savePlaylist ends in
                // ERROR_SAVING and sends an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is copied to a local once, so a setCurrentPlaylist call during
                // the expansion cannot change the source part way through.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = sourcePlaylist.id;
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist rejects it later with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This cancel check happens before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] fileNames = resources.getStringArray(filesArrayResId);
                                final String[] titles = resources.getStringArray(titlesArrayResId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                                // The play position, shuffle mode and repeat mode are carried over
                                // from the source playlist to the expanded one.
                                playlistExpander.currentIndex = sourcePlaylist.getCurrentIndex();
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlistExpander.currentIndex = sourcePlaylist.getCurrentIndex();
                                playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so an expansion cancelled mid-way
                    // is reported as CANCELLED_EXPANDING even if it returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (playlist != null) {
                                // Sending PLAYLIST_EXPANDED broadcast
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces currentPlaylist, so a later SAVE
                                // writes the expanded version.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding && playlist != null) {
                                // savePlaylist moves the status through SAVING to SAVED or
                                // ERROR_SAVING, so the stored status after this is no longer
                                // EXPANDED.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
        }
    }

    /**
     * These checks read the stored status, not the field, so they work without a service instance.
     * A status written before the process ended stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field feeds the broadcasts, while the stored copy feeds readStatus. Both must change
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Playlist.PlaylistLoader loader = null;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving replaces playlistLoader, so a later cancel or onDestroy acts on the saving
            // loader rather than on an earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            loader = playlistLoader;
            if (loader == null)
                return;

            try {
                if (false)
                    throw new IOException();
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Sending PLAYLIST_SAVED broadcast
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after invalid input or an IOException. A successful save returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status field is sent, so callers must call setStatus first. Each caller here
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        // Sending ERROR broadcast
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the calling thread, which here is usually the worker.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf gets only names written by saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = cw.getSharedPreferences (
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
}
