/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports
 * progress through a status kept in shared preferences and reports results through local
 * broadcasts. A load intent reads a file with Playlist.PlaylistLoader, checks the playlist's age,
 * stores it in the static currentPlaylist and broadcasts the outcome. An expand intent builds a
 * new playlist from currentPlaylist and four string-array resources using
 * Playlist.PlaylistExpander, makes it current and may save it, while a save intent writes
 * currentPlaylist to a file. So a playlist must be loaded or set before expand or save can
 * succeed, and a cancel intent, seen first in onStartCommand on the main thread, stops whatever
 * loader or expander is running.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio623155_PlaylistManager extends IntentService {

    /**
     * Holds a single entry under the key STATUS: the name of a PlaylistStatus, written by
     * saveStatus and read back by readStatus.
     */
    private static final String preferencesFile = "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager"; // contains key: STATUS

    /**
     * Created in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcast;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread. The loader is replaced by each load or save,
     * and the expander by each expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, in onStartCommand, so every later load or expand on this instance
     * reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status; setStatus updates both so they stay equal.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an intent that loads a playlist without checking its age.
     *
     * @param context  Application context.
     * @param filename File to read the playlist from.
     * @return The load intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylistFile skip the age check. The extra keys are the
        // same strings as EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623155_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.action.SAVE";

    // Parameters
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // LoaderBroadcasts
    public static final String PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.broadcast.ERROR";

    // ErrorBroadcast attributes & values
    public static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Returns null when the file is stale, missing or unreadable. It also returns null, leaving
     * the status unchanged, when the loader was cancelled.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {

        Playlist playlist = null;

        // A fresh loader per call lets onStartCommand and onDestroy cancel the load in progress
        // through the field.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge, so the result is STALE and null. A timestamp after now
                    // gives a negative age and is also stale.
                    long age = now - loader.timestamp;
                    // With a positive maxAge, a playlist that is too old or dated
                    // in the future counts as stale.
                    if ((maxAge > 0) &&
                            ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Fresh loaded just ok
                        // Get the playlist object
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled load that has not failed reaches neither branch, so the status
                    // stays LOADING for onHandleIntent to override.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // This exception is a subclass of IOException and must be caught first to get its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws on a string that names no
     * constant, but saveStatus only ever stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper applicationContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = applicationContext.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The same prefix that begins the action and broadcast constants.
     */
    public static String getPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623155.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that later expand and save intents will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist, null filename or empty filename is refused without touching the loader;
        // the error broadcast then carries no filename extra when it is null.
        if ((playlistToSave == null) ||
                (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader is built around the playlist to write and becomes the field, so a cancel
            // arriving now targets this save.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so that other components reading preferences see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio623155_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread before returning, so the status is on disk
     * before any broadcast that follows. Its boolean result is not checked.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio623155_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audio623155_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio623155_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        localBroadcast.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Based only on the persisted status, not on whether the service is actually running.
     */
    static boolean isExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper applicationContext) {
        boolean busy = false;
        PlaylistStatus status = readStatus(applicationContext);
        // Expanding counts as busy loading because it produces a new current playlist.
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
            busy = true;
        return busy;
    }

    static boolean isBusySaving(ContextWrapper applicationContext) {
        boolean busy = false;
        PlaylistStatus status = readStatus(applicationContext);
        // Expanding also counts as busy saving because it may end in a save.
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
            busy = true;
        return busy;
    }

    public Audio623155_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio623155_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left as it is, so a save in progress is not marked
        // cancelled. A load or expand still running is cancelled, the loader by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                Playlist playlist = null;
                String filename;
                long maxAge;

                // LOADING is stored before the filename is checked, so even a refused request
                // passes through this state.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If 0 passed then is equivalent to not checking age at all.
                // If not specified default to accept max one-day old stuff.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylistFile(filename, maxAge);

                    // If cancelled of someone cancelled any of the parts quit!
                    if (cancelled || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        // This overrides any FRESH or STALE status that loadPlaylistFile set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        // Load successful!
                        if (playlist != null) {

                            // Broadcast the newly loaded playlist.
                            if (playlist != null) {

                                // We have the playlist loaded. Now broadcast it.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only here on a successful load, before
                                // listeners are told.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcast.sendBroadcast(broadcastIntent);

                            }

                        } else {

                            // Tell the UI that the playlist could not be loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason, for example STALE, NOT_FOUND or
                            // ERROR_LOADING, as set by loadPlaylistFile.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId, titlesResId, descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveResult;
                String playlistId;
                Resources resources;

                // A snapshot, so another thread changing currentPlaylist during expansion does not
                // affect this run.
                Playlist inputPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = inputPlaylist.id;

                    // A missing extra gives 0, which getStringArray cannot resolve, so callers
                    // must supply all four resource ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, and "".equals(null) is false, so saveResult can
                    // be true; savePlaylist then refuses the null name with ERROR_SAVING.
                    saveResult = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that is already pending
                    // skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else {
                        if (inputPlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander inherits the input playlist's data directory,
                                    // base URL, user agent and timeout.
                                    this.expander.dataDir = inputPlaylist.dataDir;
                                    this.expander.baseUrl = inputPlaylist.baseUrl;
                                    this.expander.userAgent = inputPlaylist.userAgent;
                                    this.expander.timeout = inputPlaylist.timeout;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any result that was
                    // produced.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The audio service is notified before currentPlaylist is replaced and
                            // the broadcast is sent.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Let the audio service know the playlist was expanded.
                            AudioService.onPlaylistExpanded(inputPlaylist);

                            if (expandedPlaylist != null) {

                                // We have the playlist expanded. Now broadcast it.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcast.sendBroadcast(broadcastIntent);

                            }

                            // The save runs after the expand broadcast, and its SAVED or
                            // ERROR_SAVING status replaces EXPANDED.
                            if (saveResult) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so onDestroy sees SAVING as soon as the
                // save request starts.
                setStatus(PlaylistStatus.SAVING);
                String filename;
                Playlist playlistToSave;

                playlistToSave = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // If nothing has been loaded, currentPlaylist is null and the save ends in
                // ERROR_SAVING.
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind earlier intents.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy cancelling any loader or
                // expander again.
                stopSelf();
            }
        }
        // Queues every intent for the worker thread, including cancel intents, which then reach
        // the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
