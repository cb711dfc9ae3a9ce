/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Progress is kept as a PlaylistStatus both in a volatile field
 * and in private shared preferences. LOAD, EXPAND and SAVE intents are handled one at a time in
 * onHandleIntent, while CANCEL is acted on in onStartCommand on the main thread, so it can flag
 * the loader or expander that the worker is running. A successful load stores the playlist in the
 * static loadedPlaylist, which EXPAND and SAVE then read, so a load or setLoadedPlaylist must come
 * first. Static helpers read the persisted status so other components can ask whether work is in
 * progress.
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

public class Audio623131_PlaylistManager extends IntentService {

    /**
     * Last value written by setStatus. It is volatile because onDestroy runs on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current load or save job, kept in a field so onStartCommand and onDestroy on the main
     * thread can mark it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The current expansion job, kept in a field for the same cross-thread cancellation as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD path after loading and by
     * the EXPAND path before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate and used for every broadcast, so results only reach receivers registered
     * within this app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Intent actions
    protected static final String ACTION_PREFIX = "com.mivorio.dev609878.app582424.Audio623131.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Extra data keys
    static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Default expiry time in case it is no set
    protected static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hrs

    // Keys for storing data in shared preferences
    static final String PREFS = "com.mivorio.dev609878.app582424.Audio623131.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the last loaded or expanded playlist is shared across service instances and
     * outlives onDestroy as long as the process lives.
     */
    private static Playlist loadedPlaylist;

    public Audio623131_PlaylistManager() {
        super("Audio623131_PlaylistManager");
    }

    /**
     * Passing 0 as the max age makes loadPlaylist accept a file of any age, because its staleness
     * test only runs when the max age is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio623131_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist after publishing it. Otherwise returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, the last also when the loader reports failed. If the loader
     * reports cancelled, it also returns null and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started
                // rather than when it finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillisecs 86,400,000 an age of 90,000,000 is STALE and
                    // 1,000 is FRESH; a timestamp later than now gives a negative age, which is
                    // also treated as STALE.
                    long age = now - loader.timestamp;
                    // Reject the playlist if it's too old
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // FRESH is written and AudioService is notified before the caller decides
                        // whether to broadcast, so AudioService sees the playlist even if a cancel
                        // arrives afterwards.
                        final Playlist playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents work on, without
     * going through a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the save all end in
     * ERROR_SAVING plus an error broadcast carrying the filename, which may be null. Success
     * writes SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Creates a dummy loader from the playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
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
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persisting each change lets other components follow progress through readStatus and the is*
     * helpers without binding to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is visible to readStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell a cancellation from a failure. The
     * filename and playlist id extras are only added when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last step the service recorded, even across
     * service restarts.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Audio623131_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy in both this and isWorking; LOADING only counts here, SAVING only
     * in isWorking.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus state = Audio623131_PlaylistManager.readStatus(context);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isWorking(ContextWrapper context) {
        PlaylistStatus state = Audio623131_PlaylistManager.readStatus(context);
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path dereferences it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel save operations
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
                // LOADING is written before the filename is checked, so an empty filename moves
                // the status from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24 hour default.
                final long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, playlistMaxAge);
                    // If a cancel arrived while loading, the result is reported as
                    // CANCELLED_LOADING and loadedPlaylist is left as it was, even when
                    // loadPlaylist already built the playlist and passed it to AudioService.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Loaded OK?
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast the loaded playlist
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is updated before the broadcast goes out, so a
                                // receiver calling getLoadedPlaylist gets the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status extra holds whatever loadPlaylist recorded, which on this
                            // path is STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist;
                int filesId, titlesId, descriptionsId, trackTypesId;
                boolean saveAfterExpanding;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                // Get the playlist to expand
                sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each missing extra becomes 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that is not a string array, so all
                    // four arrays must be supplied.
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires both the flag and a non-empty filename. A null filename still
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        // Report the cancellation through the error broadcast
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            // Expand the loaded playlist
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(
                                        sourcePlaylist.id,
                                        sourcePlaylist.baseUrl);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descriptionsId);
                                    String[] trackTypes = res.getStringArray(trackTypesId);
                                    // The directories are copied from the source so the expanded
                                    // playlist uses the same storage locations.
                                    expander.rootDir = sourcePlaylist.rootDir;
                                    expander.extraDir = sourcePlaylist.extraDir;
                                    expander.cacheDir = sourcePlaylist.cacheDir;
                                    expander.mediaDir = sourcePlaylist.mediaDir;
                                    expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The main thread may have cancelled the expander while expand was running, so
                    // this check comes after the work.
                    if (expander != null && expander.isCancelled()) {
                        // Report the cancellation through the error broadcast
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the source playlist, and this happens before
                            // loadedPlaylist is replaced.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            // Broadcast the expanded playlist
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static means a later SAVE intent writes the
                                // expanded playlist.
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Save the expanded playlist
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist. With no loaded playlist
                // the status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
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
