/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reporting
 * each outcome through local broadcasts and a status stored in private shared preferences. A load
 * reads a saved playlist through a loader, rejects it as stale when a positive maximum age is
 * exceeded, and keeps the result in a static field that later expand and save requests work from.
 * Expansion builds a new playlist from four string-array resources plus the source's description,
 * extras and settings, replaces the static playlist, and can then save it. Cancel requests act in
 * onStartCommand, so they reach loader and expander while a request is still running.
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

public class Audio623140_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request and never cleared here; load and expand check it after their
     * work returns.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; the static query helpers read the persisted copy instead,
     * through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy change loader and expander state from a
     * different thread than the one running onHandleIntent.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared across requests: load and expand replace it, save and expand read it, and other
     * classes can set or read it through the static accessors.
     */
    private static Playlist loadedPlaylist;

    /**
     * Preference key whose value is the name of a PlaylistStatus constant.
     */
    public static final String STATUS = "STATUS";

    private static final String PLAYLIST_MANAGER = "com.mivorio.dev609878.app582424.Audio623140.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev609878.app582424.Audio623140.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev609878.app582424.Audio623140.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    public Audio623140_PlaylistManager() {
        super("Audio623140_PlaylistManager");
    }

    /**
     * The explicit max age of 0 turns off the freshness check; without this extra, onHandleIntent
     * would default to 86400000 ms.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623140_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it loaded and is fresh, otherwise null, with the reason left in
     * status for the caller's broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the time spent reading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                // A cancelled loader sets no status here, so status stays LOADING until
                // onHandleIntent reports the cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // with a positive max age, saved playlists that are too old or dated in the future are not used
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    } else {
                        playlist = loader.readPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wrapping the given playlist replaces any loader left from an earlier
            // load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so the static helpers and broadcastError see
     * the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value.
                edit.commit();
            }
        }
    }

    /**
     * Receivers learn which failure happened from the status name; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers use the persisted status, so they can be called without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a save under way is not cut short; the
        // expander is cancelled in either case.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra the playlist may be at most one day old (86400000 ms);
            // createLoadIntent passes 0 to disable the check.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist;
            playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading returns, since a cancel can arrive while loadPlaylist is
            // running.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                        // sees the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so a later change to the static field cannot alter the source partway
            // through expansion.
            final Playlist source = loadedPlaylist;
            if (source != null) {
                final String playlistId = source.id;
                // Each resource id defaults to 0 when its extra is missing.
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a missing filename is null, passes this
                // test, and is then rejected by savePlaylist as ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    if (source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(desc_res_id);
                                String[] trackTypes = resources.getStringArray(types_res_id);
                                expander.description = source.description;
                                expander.description = source.description;
                                expander.extras = source.extras;
                                expander.settings = source.settings;
                                // The four arrays are passed positionally to the expander, which
                                // builds the new playlist from them.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked before the null result, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist; the expanded one goes into
                    // loadedPlaylist below.
                    AudioService.onPlaylistExpanded(source);

                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs only after the expanded broadcast, and its own status and
                    // broadcast follow.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
            }
            // Reached only when no playlist was loaded, so the error carries neither filename nor
            // id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist the last load or expand left in the static field.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled by onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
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
                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
