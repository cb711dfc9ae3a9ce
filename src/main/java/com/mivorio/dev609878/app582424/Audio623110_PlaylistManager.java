/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Each result is reported to the app through LocalBroadcastManager. The status
 * is kept both in a field and in private SharedPreferences, so the static queries can read it from
 * any ContextWrapper without a running instance. The loaded or expanded playlist is held in a
 * static field that later EXPAND and SAVE intents read, so an EXPAND needs an earlier successful
 * LOAD. CANCEL is handled on the main thread in onStartCommand, which flags and cancels whatever
 * the worker is doing.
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

public class Audio623110_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors. LOAD and EXPAND replace it only on
     * success, and it is assigned before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;
    public static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix
     * does not match them.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_STATUS_SHARED_PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, expander and flag are volatile because the worker thread writes them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast report
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio623110_PlaylistManager() {
        super("Audio623110_PlaylistManager");
    }

    /**
     * The max age of zero written here means a playlist loaded through this intent is never
     * treated as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623110_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Returns null on every failure path and records the reason in the status. A cancelled load
     * returns null without changing the status, so the caller must detect the cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with loadStart 10000, timestamp 4000 and maxAge 5000, the age is
                    // 6000, so the status becomes STALE and no playlist is read. A timestamp later
                    // than loadStart gives a negative age, which also counts as stale.
                    long age = loadStart - loader.timestamp;
                    // a max age of zero or less means the saved playlist never goes stale
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads only the value written by saveStatus, which stores an enum name(). valueOf throws
     * IllegalArgumentException for any other string.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =  contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
        if(sharedPrefs != null) {
            if(sharedPrefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    //getters and setters
    public static String getActionPrefix() {
        // Shared start of every ACTION_ and BROADCAST_ name above, so a caller can match them all.
        return "com.mivorio.dev609878.app582424.Audio623110.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails immediately with ERROR_SAVING. The error
     * broadcast still carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy sees the save loader. It leaves the save alone
        // because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status must be set before broadcastError, because the error intent reports whatever
     * status is current.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs =  getSharedPreferences(PLAYLIST_MANAGER_STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a static query made right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the failure apart by EXTRA_STATUS, for example NOT_FOUND, CANCELLED_EXPANDING
     * or ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS,status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    //getters and setters
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last status written even if no instance
     * exists now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.LOADING ||
                loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.SAVING ||
                loadStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //if saving was underway, deliberately do not cancel it
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            // Any expander still pending or running is cancelled when the service is destroyed.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so an empty name moves LOADING
            // to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the intent has no max-age extra, the default is one day in milliseconds.
            // createLoadIntent always supplies zero.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }
            // After the load, three sources count as cancellation: the flag set by CANCEL, a
            // cancelled loader, or an expander cancelled by an earlier EXPAND.
            Playlist playlist = loadPlaylist(filename, maxAge);
            if(cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null) {
                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so receivers that call
                    // getCurrentPlaylist get this playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // Reached for STALE, NOT_FOUND and ERROR_LOADING. The status extra tells receivers
            // which one.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS,status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String filename;
            String playlistId = null;
            // Expansion works from the playlist left by a previous LOAD or EXPAND. Without one it
            // fails with no filename or id in the error.
            Playlist rawPlaylist = currentPlaylist;
            Playlist playlist = null;
            if(rawPlaylist != null) {
                playlistId = rawPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The resource ids default to 0. Resources.getStringArray throws NotFoundException for
            // an id that does not exist, so callers must pass all four.
            int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Only an empty filename turns saving off. A null filename keeps it on, and
            // savePlaylist then reports ERROR_SAVING.
            if("".equals(filename)) {
                saveAfterExpanding = false;
            }
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, rawPlaylist.id);
                return;
            } else if(rawPlaylist != null) {
                Resources resources = getResources();
                if(resources != null) {
                    // The expander starts with the raw playlist's id, title and metadata. expand
                    // builds a new playlist from the four parallel string arrays.
                    expander = new Playlist.PlaylistExpander(rawPlaylist.id,rawPlaylist.title);
                    if(expander != null) {
                        String[] fileNames = resources.getStringArray(fileNamesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        expander.description = rawPlaylist.description;
                        expander.album = rawPlaylist.album;
                        expander.artist = rawPlaylist.artist;
                        expander.imageUrl = rawPlaylist.imageUrl;
                        playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if(playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is handed the pre-expansion playlist, while currentPlaylist and the
                // broadcast id come from the expanded one.
                AudioService.onPlaylistExpanded(rawPlaylist);
                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // When the expansion is saved, the status moves on from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING.
                if(saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist the last LOAD or EXPAND stored. If none exists, the result
            // is ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. CANCEL therefore
            // reaches a job the worker is already running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which cancels any remaining work except a
                // save.
                stopSelf();
            }
        }
        // Every intent, including CANCEL, is still passed to the superclass for queuing. A CANCEL
        // that reaches onHandleIntent does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
