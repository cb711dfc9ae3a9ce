/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences. Static helpers such as readStatus and
 * isExpanding can therefore query progress from another context. A successful load or expansion
 * stores its result in the static loadedPlaylist, which later expand and save requests operate on.
 * A cancel intent is caught in onStartCommand on the main thread, where it flags the service and
 * cancels the current loader or expander before the worker reaches that intent.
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
 * Handles loading/expanding/saving playlists in background.
 */
public class Audio623142_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.action.CANCEL";
    /**
     * Action and broadcast names share the prefix returned by getActionPrefix. The extra keys
     * below use a shorter prefix without Audio623142, so they do not share it.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    /**
     * SharedPreferences file that holds the last status under PREF_STATUS_NAME, stored as the enum
     * constant's name.
     */
    private static final String PREF_NAME =
            "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager";
    private static final String PREF_STATUS_NAME = "STATUS";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them; each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.broadcast.ERROR";

    public Audio623142_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio623142_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit. An
     * intent without that extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623142_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    private LocalBroadcastManager broadcastManager;
    /**
     * cancelled, expander, loader and status are volatile because onStartCommand and onDestroy
     * touch them on the main thread while onHandleIntent runs on the worker. cancelled is never
     * reset, so once it is set, later load and expand intents handled by this instance report a
     * cancel.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance. A successful load or expand writes it, as does
     * setLoadedPlaylist; expand and save read it.
     */
    private static Playlist loadedPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null when the loader is cancelled or failed, the file is stale or missing, or an IO
     * error occurs. A cancel leaves the status as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Kept in the field before loading so that a cancel from onStartCommand or onDestroy can
        // mark this loader CANCELLED mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist pl = null;
        try {
            // The clock is read before the load, so time spent loading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - loader.timestamp;
            // Example: with maxAgeMillis 86400000, a timestamp two hours old gives an age of
            // 7200000 and is read as FRESH, while one 25 hours old is STALE. A future timestamp
            // makes the age negative, which counts as stale unless maxAgeMillis is 0 or less; then
            // any age passes.
            if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                pl = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified only for a fresh read; a stale file returns null
                // without the playlist ever being read.
                AudioService.onPlaylistLoaded(pl);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException ex) {
            // This catch comes before IOException because FileNotFoundException is its subclass; a
            // missing file therefore gives NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none is stored.
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper serviceContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = serviceContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS_NAME)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623142.PlaylistManager.";
    }

    /**
     * Lets other code install a playlist that later expand and save intents will operate on,
     * without going through a load.
     */
    static void setLoadedPlaylist(final Playlist manualPlaylist) {
        Audio623142_PlaylistManager.loadedPlaylist = manualPlaylist;
    }

    /**
     * A null playlist or a null or empty name is rejected with ERROR_SAVING and an error broadcast
     * before storage is touched. Otherwise status is SAVING while the loader writes, which also
     * keeps onDestroy from cancelling that loader. Success sets SAVED and broadcasts the name; an
     * IOException sets ERROR_SAVING.
     */
    private void savePlaylist(Playlist thisPlaylist, String fileNameWithoutExtension) {
        if ((thisPlaylist == null) || (fileNameWithoutExtension == null) ||
                ("".equals(fileNameWithoutExtension))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileNameWithoutExtension, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(thisPlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileNameWithoutExtension);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(fileNameWithoutExtension);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileNameWithoutExtension, null);
        }
    }

    /**
     * Updates the field and the preference together. sendError and the not-loaded broadcast read
     * the field, so callers set the status before sending.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        saveStatus(PREF_STATUS_NAME, value);
    }

    private void saveStatus(String prefName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(prefName, value.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value. It runs on the worker thread.
                e.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    private void sendPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which step failed or
     * was cancelled. The file name and playlist id are added only when non-null.
     */
    private void sendError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper serviceContext) {
        PlaylistStatus status = readStatus(serviceContext);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status, not the instance field, so they work from any context
     * that can open the preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper serviceContext) {
        PlaylistStatus status = readStatus(serviceContext);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper serviceContext) {
        PlaylistStatus status = readStatus(serviceContext);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled on destroy, except during a save, so the
        // write is not cut short. A live expander is cancelled too.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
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
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole request,
            // even one later rejected for an empty name.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            final Playlist pl;
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(fileName, null);
                return;
            } else {
                pl = loadPlaylist(fileName, maxAgeMillis);
            }
            // Checked after loading, so a cancel that arrived mid-load overrides any result:
            // status becomes CANCELLED_LOADING and loadedPlaylist stays as it was. A cancelled
            // expander left from an earlier request also counts here.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(fileName, null);
                return;
            }
            // On success the playlist becomes loadedPlaylist and its id is broadcast. On null, the
            // not-loaded broadcast carries the status loadPlaylist left behind, such as STALE,
            // NOT_FOUND or ERROR_LOADING.
            if (pl != null) {
                if (pl != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = pl;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on loadedPlaylist. Without one it fails at once with ERROR_EXPANDING
            // and an error broadcast that carries neither a name nor an id.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist current = loadedPlaylist;
            final String playlistID;
            if (current != null) {
                playlistID = current.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            // Each id must name a string-array resource. Missing extras default to 0, and
            // getStringArray throws Resources.NotFoundException for an id it cannot find.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a non-empty name. A null name still passes here, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    (!("".equals(fileName))) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist pl;
            // A cancel that arrived before expansion began skips the resource reads entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, current.id);
                return;
            } else if (current != null) {
                Resources r = getResources();
                if (r == null) {
                    pl = null;
                } else {
                    expander = new Playlist.PlaylistExpander(current.id, current.title);
                    if (expander != null) {
                        String[] filesArray = r.getStringArray(filesResId);
                        String[] titlesArray = r.getStringArray(titlesResId);
                        String[] descriptionsArray = r.getStringArray(descriptionsResId);
                        String[] trackTypesArray = r.getStringArray(trackTypesResId);
                        // Metadata is copied from the current playlist. Tracks come only from the
                        // resource arrays, each M3U entry replaced by the tracks it lists.
                        expander.description = current.description;
                        expander.author = current.author;
                        expander.imageUrl = current.imageUrl;
                        expander.category = current.category;
                        pl = expander.expand(filesArray, titlesArray, descriptionsArray,
                                trackTypesArray)
                                .build();
                    } else {
                        pl = null;
                    }
                }
            } else {
                pl = null;
            }
            // Checked after expand returns, because cancel() from the main thread can land while
            // expansion runs.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistID);
                return;
            }
            if (pl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives current, the playlist as it was before expansion, while
                // loadedPlaylist and the broadcast get the expanded one.
                AudioService.onPlaylistExpanded(current);
                if (pl != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = pl;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Runs after EXPANDED is stored and broadcast, so the status then moves on to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(pl, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds; if nothing was loaded or set, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // nothing to do - flag already set in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued behind any running
        // request, so the cancel reaches the current loader and expander at once. stopSelf then
        // asks the service to stop, which leads to onDestroy. The queued cancel intent itself does
        // nothing in onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
