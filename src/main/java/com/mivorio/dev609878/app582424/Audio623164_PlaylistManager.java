/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers such as
 * readStatus let other components check progress. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. The loaded or expanded playlist is kept in a
 * static field shared across service instances, and expand and save work on whatever that field
 * holds, so it must be filled by a load or by setCurrentPlaylist first. Cancel requests are
 * handled in onStartCommand on the main thread, which sets a flag and cancels the active loader
 * and expander.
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

public class Audio623164_PlaylistManager extends IntentService {
    /**
     * Action strings that onHandleIntent and onStartCommand compare against to decide what a
     * request does.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.action.CANCEL";
    /**
     * Intent extras giving the playlist file, its maximum age in milliseconds, the four
     * string-array resource ids that expand reads, and whether to save after expanding.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Local broadcast actions; every result intent also carries CATEGORY_DEFAULT, so receivers
     * filtering on that category still match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_STATUS holds a PlaylistStatus name() and EXTRA_PLAYLIST_ID holds a playlist id; both
     * are added to outgoing broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file whose single STATUS key stores the latest PlaylistStatus name, written by
     * storeStatusPref and read by readStatus.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev609878.app582424.Audio623164.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a file of any age loads; a LOAD intent without this extra falls back to one
     * day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623164_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Static so the playlist survives after the service stops itself once its queue is empty;
     * every instance and the static accessors share it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on the main thread and polled by the worker between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to the superclass becomes the name of the worker thread.
     */
    public Audio623164_PlaylistManager() { super("Audio623164_PlaylistManager"); }
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled, or the loader reports
     * an error. On cancel the status stays LOADING; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before load runs, so a slow read does not make the file look
                // older than it was when the request started.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;

                    // Example: with maxAge 86400000 and a stored timestamp 90000000 ms before now,
                    // age exceeds maxAge, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age, which is also stale. A maxAge
                    // of 0 or less skips this check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        SharedPreferences settings;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Static, so any ContextWrapper can ask for progress without holding the service. A
        // missing key gives UNKNOWN, and a stored string that matches no constant makes valueOf
        // throw IllegalArgumentException.
        settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
            String statusString = settings.getString(PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns PREFS_NAME with a trailing dot, which is not the exact name this class passes to
     * getSharedPreferences.
     */
    public static String getPreferencesName() { return PREFS_NAME + "."; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends here with ERROR_SAVING and an error
        // broadcast that has no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // The new loader replaces playlistStore, so a cancel request or onDestroy acts on the save
        // that is currently running.
        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Both copies change together; commit writes synchronously, so readStatus sees the new value
     * as soon as this returns.
     */
    private void updateStatus(PlaylistStatus currentStatus) {
        status = currentStatus;
        storeStatusPref(PREFS_STATUS_KEY, currentStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings;
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field when the broadcast is sent, so every caller runs
        // updateStatus before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so it must exist before onHandleIntent runs;
        // IntentService calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; a loader that is loading is marked CANCELLED
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so status polls see that the
                // request has begun.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // This check runs after loading, so a cancel that arrived mid-load replaces
                // whatever status loadPlaylist set with CANCELLED_LOADING.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                    (playlistExpander != null) && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                } else {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist changes only on a successful load; failed or stale
                        // loads keep the previous one for expand and save.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The shared reference is copied once, so a setCurrentPlaylist call from another
                // thread does not change the base partway through.
                final Playlist playlistBase = currentPlaylist;
                Playlist playlistCollection=null;
                String playlistId = null;

                if (playlistBase == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = playlistBase.id;
                }

                // A missing extra becomes 0, which is not a valid resource id, so each of the four
                // arrays has to be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" disables saving; a null filename passes this test, so
                // savePlaylist later rejects it with ERROR_SAVING.
                final boolean save = (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlistBase != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        // The expander starts from the base playlist's id and title, and the lines
                        // below copy the remaining metadata onto it.
                        this.playlistExpander =
                                new Playlist.PlaylistExpander(playlistBase.id, playlistBase.title);

                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.category = playlistBase.category;
                            playlistExpander.imageUrl = playlistBase.imageUrl;
                            playlistExpander.description = playlistBase.description;
                            playlistExpander.link = playlistBase.link;

                            // expand combines the four parallel arrays into tracks, and build
                            // produces the new playlist that replaces the base on success.
                            playlistCollection =
                                    playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This catches a cancel that reached the expander while expand was running, after
                // the cancelled flag was checked earlier.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlistCollection != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the base playlist, while currentPlaylist and the
                    // broadcast id come from the expanded collection.
                    AudioService.onPlaylistExpanded(playlistBase);

                    if (playlistCollection != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlistCollection;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistCollection.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // Saving follows the EXPANDED broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlistCollection, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels anything still pending or running.
            stopSelf();
        }

        // The cancel intent is still queued through the superclass and reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
