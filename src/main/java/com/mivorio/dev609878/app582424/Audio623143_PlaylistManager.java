/*
 * Handles playlist load, expand and save requests, one intent at a time on the IntentService
 * worker thread, choosing the work by the intent action. Each step records its progress as a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * query it through the static readStatus helpers. Outcomes are reported as local broadcasts whose
 * actions share one prefix. A loaded or expanded playlist is kept in a static field that expand
 * reads and replaces and save writes out. Cancel requests arrive through onStartCommand on the
 * main thread and set flags that the worker checks after its long-running steps.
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

public class Audio623143_PlaylistManager extends IntentService {
    public Audio623143_PlaylistManager() {
        super("Audio623143_PlaylistManager");
    }

    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623143.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623143.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623143.PlaylistManager.action.CANCEL";
    static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623143.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";

    /**
     * Every broadcast action is this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev609878.app582424.Audio623143.PlaylistManager.broadcast.";

    private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623143.PlaylistManager";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used as the maximum age when a load intent carries no
     * max-age extra.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    public static String getActionPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623143.PlaylistManager.";
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers
     * through the getter and setter below.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These checks read the persisted status, not the instance field, so they work without a
     * running service; the value is whatever the last setStatus call stored, possibly from an
     * earlier run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled unless a save is under way; savePlaylist reuses
        // the loader field, so cancelling it during SAVING would interrupt the save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, before queuing, so it takes effect at once instead of
            // waiting behind the current work; the intent is still passed to super and later
            // reaches onHandleIntent as a no-op.
            if (ACTION_CANCEL.equals(action)) {
                // Once set, this flag stays set for the lifetime of this service instance.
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

    static Intent createLoadIntent(Context context, String filename) {
        final Intent it = new Intent(ACTION_LOAD, null, context, Audio623143_PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAgeMillis > 0.
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return it;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_PER_DAY);
            // A null or empty filename fails at once with ERROR_LOADING; the error broadcast omits
            // the filename when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation may arrive while loading, so it is checked only after loadPlaylist
            // returns; any of the three signals reports CANCELLED_LOADING even if a playlist was
            // read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist has already set the reason here: NOT_FOUND, STALE or ERROR_LOADING, or
            // LOADING still if the loader was cancelled without failing. The broadcast carries
            // that status name.
            if (playlist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before broadcasting, so receivers can fetch it
            // through getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // This local snapshot shadows the static field. Later reads in this branch, including
            // the AudioService notification, see the playlist as it was before expansion, even
            // after the static field is replaced below.
            final Playlist currentPlaylist = Audio623143_PlaylistManager.currentPlaylist;

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = currentPlaylist.id;

            // Missing ids default to 0. Resources.getStringArray(0) throws
            // Resources.NotFoundException, so expand intents must supply all four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename passes this test, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    // The expander is stored in a field so onStartCommand or onDestroy can cancel
                    // it mid-expansion. It takes the four resource arrays and copies the current
                    // playlist's metadata.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = currentPlaylist.description;
                        expander.imageUrl = currentPlaylist.imageUrl;
                        expander.subtitle = currentPlaylist.subtitle;
                        expander.copyright = currentPlaylist.copyright;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation during expansion takes precedence over both the error and the success
            // outcome.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // EXPANDED is set before the broadcast. If saving follows, the status moves on to
            // SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(currentPlaylist);

            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Audio623143_PlaylistManager.currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever shared playlist exists now. A null playlist, or a missing or empty
            // filename, ends with ERROR_SAVING and an error broadcast.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            final Playlist currentPlaylist = Audio623143_PlaylistManager.currentPlaylist;

            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    /**
     * Returns null on cancel, failure, staleness or exception, after setting the matching status;
     * only a fresh read returns a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent loading does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel without failure returns null and leaves the status at LOADING; the
                // caller then reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long ageMillis = now - loader.timestamp;
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
                // ageMillis 90,000,000 > max, so STALE. A timestamp in the future gives a negative
                // age, which is also STALE.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field with one that wraps the playlist, which is why onDestroy
        // leaves the loader alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field used by broadcastError and onDestroy, and persists the same
     * value for readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously; this is acceptable on the worker thread and makes
                // the new value visible to the next readStatus.
                edit.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell causes apart.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "ERROR");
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
}
