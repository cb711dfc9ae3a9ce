/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. Every step records a status both in a field and in
 * shared preferences, so other components can poll it through the static is…() helpers. A load
 * fills the static current playlist. An expand reads that playlist and replaces it with a new one
 * built from four string-array resources. A save writes it to a file, so a load (or
 * setCurrentPlaylist) must come first. Cancel requests are handled on the main thread: they set
 * flags that the worker checks once its load or expansion returns.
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
 * IntentService queues start intents and hands them to onHandleIntent in arrival order on one
 * worker thread, except that onStartCommand acts on cancel immediately.
 */
public class Audio623115_PlaylistManager extends IntentService {
    /**
     * Request actions. CANCEL is acted on in onStartCommand; the other three are handled in
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL   = "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD     = "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND   = "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE     = "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager.action.SAVE";
    /**
     * Result actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED       = "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR         = "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use the prefix without the "Audio623115." segment, so getPrefix does not cover
     * them.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less accepts a stored playlist of any age. When the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file holding the last status, read back by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    public static String getPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623115.PlaylistManager.";
    }

    /**
     * Shared by every caller in the process. Load and expand write it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused by both load and save. onStartCommand may mark it CANCELLED from the main thread
     * while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;  // set from onStartCommand when a cancel request arrives
    /**
     * Passes a max age of 0, so the stored playlist is accepted whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623115_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Returns null unless a fresh playlist was loaded.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = start - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller decides what to broadcast.
                        AudioService.onPlaylistLoaded(result);
					}
                    else setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusValue = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusValue);
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes on the calling thread (the worker thread, except for calls from
                // onStartCommand-free paths). readStatus therefore sees the value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts read the field for EXTRA_STATUS, so every path calls this before it broadcasts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    // Saves the playlist and broadcasts success or failure
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null or empty filename before any I/O. The error broadcast then carries no
        // filename extra if filename was null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wraps the playlist. While status is SAVING, onDestroy does not mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS carries the status just set, such as NOT_FOUND or CANCELLED_EXPANDING, so one
     * receiver can tell the causes apart.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value, not the field. A status left as EXPANDING therefore stays so
     * until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio623115_PlaylistManager.readStatus(context);
        boolean busy = status == PlaylistStatus.EXPANDING;
        return busy;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio623115_PlaylistManager.readStatus(context);
        boolean busy = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return busy;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio623115_PlaylistManager.readStatus(context);
        boolean busy = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return busy;
    }

    public Audio623115_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Audio623115_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every onHandleIntent path may broadcast, and onCreate runs before
        // any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running loader only when not saving, so a save in progress is not
        // cut off. Any pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The cancelled flag is set by onStartCommand and nothing here clears it. Once it
                // is true, later requests handled by this service instance take their cancel
                // branches as well.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns null for STALE, NOT_FOUND and ERROR_LOADING, or when
                // cancelled. The status extra tells receivers which one.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getCurrentPlaylist already
                    // get the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each id defaults to 0 when absent. getStringArray throws
                // Resources.NotFoundException for an id with no array, so callers supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. In that case savePlaylist later rejects it
                // with ERROR_SAVING after the expansion succeeds.
                boolean saving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies the id, title and metadata from the current
                        // playlist, then build() produces the expanded playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.copyright = playlist.copyright;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, because onStartCommand can cancel the expander
                // while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, so the status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING, with a second broadcast for the save.
                    if (saving) savePlaylist(expandedPlaylist, filename);
                    return;
                }
                // Reached when no expanded playlist was built, for example when getResources
                // returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing is loaded yet, this is null and savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
       }
       return super.onStartCommand(intent, flags, startId);
    }
}
