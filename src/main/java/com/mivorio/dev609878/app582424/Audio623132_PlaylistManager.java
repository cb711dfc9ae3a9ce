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
import java.util.concurrent.TimeUnit;

/**
 * IntentService runs onHandleIntent for one queued intent at a time on a worker thread. Cancel
 * requests arrive through onStartCommand on the main thread, so the fields shared between the two
 * threads are volatile.
 */
public class Audio623132_PlaylistManager extends IntentService {
    public Audio623132_PlaylistManager() {
        super("Audio623132_PlaylistManager");
    }

    // Request to load a given playlist blocking until it is loaded or an error occurs. Intent
    // will contain name of filename to load and maximum age in milliseconds of local file before reloading
    private static final String ACTION_LOAD = 
        "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.action.LOAD";
    // Request to expand a given playlist. Intent will contain resource IDs of the files, titles,
    // descriptions and track types, plus name to save result to (or none)
    private static final String ACTION_EXPAND = 
        "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.action.EXPAND";
    // Request to save current playlist with given filename
    private static final String ACTION_SAVE = 
        "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.action.SAVE";
    // Request to cancel loading/expanding/saving current playlist
    private static final String ACTION_CANCEL = 
        "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.action.CANCEL";
    // Broadcast action indicating that new playlist loaded OK
    private static final String BROADCAST_PLAYLIST_LOADED = 
        "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast action indicating that new playlist was NOT loaded due to error. Intent
    // will contain filename and error status
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast action indicating that playlist was expanded OK
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast action indicating that an operation on the playlist finished with error.
    private static final String BROADCAST_ERROR = 
        "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.broadcast.ERROR";
    // Broadcast action indicating that playlist was saved OK
    private static final String BROADCAST_PLAYLIST_SAVED = 
        "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // Parameters
    private static final String EXTRA_FILENAME = 
        "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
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
    private static final String EXTRA_STATUS = 
        "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = 
        "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
        
    // Prefix to keys for SharedPreferences where state information about 
    // PlaylistManager is stored
    private static final String PREF_PREFIX = 
        "com.mivorio.dev609878.app582424.Audio623132.PlaylistManager"; 
    /**
     * The status is stored under its enum name(), and readStatus parses it with valueOf. Renaming
     * a PlaylistStatus constant makes an already stored value throw IllegalArgumentException.
     */
    private static final String PREF_STATUS = "STATUS"; // Enum PlaylistStatus
    
    // The currently-loaded playlist, kept here temporarily to hand off.
    private static Playlist currentPlaylist;
    
    // Flag indicating that stop was requested
    private volatile boolean cancelRequested;
    
    // Broadcast manager is used to send broadcasts of events occurring on this service
    private LocalBroadcastManager broadcastManager;
    
    // Playlist loader
    private volatile Playlist.PlaylistLoader loader;
    // Playlist expander
    private volatile Playlist.PlaylistExpander expander;
    
    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Builds an intent requesting to load the given playlist file regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623132_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the age check in loadPlaylist. An intent without this extra
        // gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before open, so time spent opening does not count towards the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns null. A failed load sets ERROR_LOADING and a cancelled load leaves the
            // status for the caller to set.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = now - loader.timestamp;
            // A negative age means the timestamp is in the future, and that also counts as stale.
            // Example: max age 86,400,000 (one day) and a file written 25 hours ago gives age
            // 90,000,000, so the result is STALE and null.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent checks for cancellation or broadcasts
            // anything.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fne) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    // Read status from shared preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws on any stored string that is not a current constant name.
            status = PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Returns prefix to shared preferences keys
    public static String getPrefix() {
        // The preferences file itself is named PREF_PREFIX without the trailing dot.
        return PREF_PREFIX + ".";
    }
    
    // Set current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this saving loader. onDestroy skips
            // cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // broadcastError reads the status field, so setStatus must come first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted so the static is* queries can see the state from other components. commit()
        // writes synchronously.
        saveStatus(PREF_STATUS, status);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = 
            getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor errorEdit = prefs.edit();
            if (errorEdit != null) {
                errorEdit.putString(key, status.name());
                errorEdit.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    // Returns a reference to the currently loaded playlist
    static Playlist getCurrentPlaylist() { 
        return currentPlaylist; 
    }
    
    // Returns true if service is currently expanding a playlist
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    // Returns true if service is currently loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context); 
        return currentStatus == PlaylistStatus.LOADING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }
    
    // Returns true if service is currently saving or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context); 
        return currentStatus == PlaylistStatus.SAVING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Setup broadcast manager 
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only loading and expanding are cancelled on
        // destroy.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && 
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before validation, so isLoadingOrExpanding reports true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = 
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading, so a cancel that arrives late still turns a loaded playlist
            // into CANCELLED_LOADING. The expander field may be left over from an earlier expand
            // request.
            if (cancelRequested ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // Signal no playlist to UI 
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Add extras information: status and filename
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                if (playlist != null) {
                    // New playlist was loaded -- Intent broadcast to UI
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Save internal reference to playlist to be adopted by UI
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the shared static playlist, whichever load, expand or
            // setCurrentPlaylist set it last.
            Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = original.id;
            // Expand
            final int filesResId = 
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = 
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = 
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = 
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // Save after expanding if requested and filename is not empty
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty check. savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpanding = 
                (!"".equals(filename)) && 
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Each expansion request creates a new instance of the expander.  
            Playlist expanded = null;
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else {
                if (original != null) {
                    Resources resources = getResources();
                    if (resources == null) {
                        // No resources found to expand against
                    } else {
                         // Create playlist expander
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.artist = original.artist;
                            expander.imageUrl  = original.imageUrl;
                            expander.album   = original.album;
                            expander.genre    = original.genre;
                            expanded = 
                                expander.expand(
                                    files, 
                                    titles, 
                                    descriptions, 
                                    trackTypes)
                                .build();
                        } else {
                            // Could not create playlist expander
                        }
                    }
                }
            }
            // Cancellation takes precedence over a finished result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the original playlist. The expanded one replaces
                // currentPlaylist only afterwards.
                AudioService.onPlaylistExpanded(original);
                if (expanded != null) {
                    // Broadcast playlist was expanded to UI
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Save internal reference to playlist to be adopted by UI
                    currentPlaylist = expanded;
                    // Add ID to identify expanded playlist
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving runs after the EXPANDED broadcast, so status moves on to SAVING and then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment. Null ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling of operations is handled in onStartCommand
        }
    }
    
    // Called to cancel operations in progress on thread running onHandleIntent
    @Override
    public int onStartCommand(
        Intent intent, 
        int flags, 
        int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // operation without waiting behind it. The cancel intent is still queued and then ignored
        // by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing here clears this flag, so it stays set for the rest of this service
                // instance.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
