/*
 * Runs playlist work on the background thread an IntentService provides: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a fuller playlist from string-array resources, and
 * SAVE writes a playlist to a file. Every step records a status both in a field and in
 * SharedPreferences, so other components can poll it through the static readers, and each outcome
 * is reported by a local broadcast. Work passes through the static current playlist: a successful
 * LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so one of those or setCurrentPlaylist
 * must run first. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * service and cancels the active loader and expander.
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

public class Audio623107_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save; the main thread reads it to cancel, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers through
     * the static getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent; the LOAD and EXPAND paths check it after their work returns and
     * report a cancelled status instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Reads the same preferences file and key that persistStatus writes, returning UNKNOWN when
     * nothing has been stored yet; Enum.valueOf throws IllegalArgumentException if the stored text
     * names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(
                "com.mivorio.dev609878.app582424.Audio623107.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * These three helpers each do a fresh read of the stored status, so they reflect the latest
     * step even when called from another component.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus stat = readStatus(c);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus stat = readStatus(c);
        return stat == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus stat = readStatus(c);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.action.LOAD", null,
                context, Audio623107_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        // The product is 0, and loadPlaylist only checks age when maxAgeMillis is above 0, so
        // playlists loaded through this intent are never rejected as STALE.
        final long MAX_AGE_MILLIS = 0L * 24L * 60L * 60L * 1000L;   // 0L * 24 hours
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLIS);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Lets a caller seed the playlist that a later EXPAND or SAVE intent will use.
	 */
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

    public Audio623107_PlaylistManager() {
        super("Audio623107_PlaylistManager");
    }

    /**
     * Shared by the action and broadcast strings used throughout this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate so it exists before any intent reaches onHandleIntent or the
        // broadcast helpers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so an unfinished write is not marked cancelled; a
        // reading loader or a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because IntentService queues intents for one worker thread, so in
            // onHandleIntent a CANCEL would wait behind the work it is meant to stop; the super
            // call still queues it, and onHandleIntent then ignores it.
            if ("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                // Falls back to one day, 86,400,000 ms, only when the extra is absent;
                // createLoadIntent always supplies 0.
                final long MAX_AGE_MILLIS = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1L * 24L * 60L * 60L * 1000L);   // 1 day
                Playlist list = null;
                // A null or empty name fails at once; the error broadcast then carries no FILENAME
                // extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    list = loadPlaylist(filename, MAX_AGE_MILLIS);
                    // Checked after loading returns so a cancel that arrived meanwhile overrides
                    // any result, including a playlist that did load.
                    if (cancelled || storage != null && storage.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        // Loading has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (list != null) {
                        if (list != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on success; failures leave the
                            // earlier one in place.
                            currentPlaylist = list;
                            i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", list.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist plIn = currentPlaylist;
                if (plIn != null) {
                    Playlist plOut = null;
    			    String playlistId = plIn.id;

                    // Each ID defaults to 0 when absent; the four arrays read from them are handed
                    // to expand together.
                    final int FILES_RES_ID = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int TITLES_RES_ID = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int DESCRIPTIONS_RES_ID =
                            intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int TRACK_TYPES_RES_ID =
                            intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String FILENAME = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off, while a null name leaves it on and
                    // savePlaylist then fails with ERROR_SAVING.
                    final boolean SAVE_AFTER_EXPANDING =
                            !"".equals(FILENAME) && intent.getBooleanExtra(
                                    "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // See if a stop request has already been received. If so, don't bother
                    // expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, plIn.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The id and title go in through the constructor, and the lines below
                            // copy the remaining metadata from the input playlist.
                            expander = new Playlist.PlaylistExpander(plIn.id, plIn.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(FILES_RES_ID);
                                String[] titles = res.getStringArray(TITLES_RES_ID);
                                String[] descriptions =
                                        res.getStringArray(DESCRIPTIONS_RES_ID);
                                String[] trackTypeStrs = res.getStringArray(TRACK_TYPES_RES_ID);
                                expander.description = plIn.description;
                                expander.link = plIn.link;
                                expander.author = plIn.author;
                                expander.imageUrl = plIn.imageUrl;
                                plOut = expander.expand(files, titles, descriptions, trackTypeStrs).build();
                            }
                        }
                    }
                    // If expansion has been cancelled, exit now
                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (plOut != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the input playlist here, not the expanded one.
                        AudioService.onPlaylistExpanded(plIn);
                        if (plOut != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = plOut;
                            i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", plOut.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Start saving playlist after expanding if requested
                        if (SAVE_AFTER_EXPANDING) {
                            // Runs on the same worker thread, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING before the next queued
                            // intent starts.
                            savePlaylist(plOut, FILENAME);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if ("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String FILENAME = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
                // Saves whatever the shared playlist holds at this moment; if it is null,
                // savePlaylist records ERROR_SAVING.
                final Playlist PLAYLIST = currentPlaylist;
                savePlaylist(PLAYLIST, FILENAME);
            } else if ("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.action.CANCEL".equals(action)) {
                // Has already been handled in onStartCommand(), so do nothing.
            }
        }
    }

    /**
     * Returns a playlist only on the FRESH path and null otherwise, with the status showing why:
     * ERROR_LOADING, STALE, NOT_FOUND, or still LOADING after a cancel, which onHandleIntent then
     * detects.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist pl = null;
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return pl;
        }
        try {
            // Captured before load so the age is measured from when the request began, not from
            // when reading finished.
            long loadStartTime = System.currentTimeMillis();
            storage.load(this, filename);
            if (storage.isCancelled() || storage.hasFailed()) {
                // Cancelled out
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return pl;
            } else {
                // With the one-day limit, a timestamp 90,000,000 ms before the start gives an age
                // above 86,400,000 and so STALE; a negative age means the stored timestamp is
                // later than the start time.
                long plAgeMillis = loadStartTime - storage.timestamp;
                if (maxAgeMillis > 0 && (plAgeMillis < 0 || plAgeMillis > maxAgeMillis)) {
                    // Playlist cache is older than allowed or reported itself last updated in the
                    // future, i.e. in error.
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }
            }
            // Reached only after the loader has neither failed nor been cancelled and the age
            // check has passed.
            pl = storage.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Rejects a null playlist or a missing name before touching storage, sending an error
     * broadcast that carries the name when there is one.
     */
    private void savePlaylist(Playlist pl, String FILENAME) {
        if (pl == null || FILENAME == null || "".equals(FILENAME)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(FILENAME, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist replaces storage, so onDestroy and CANCEL act on this
        // save and not on an earlier load.
        storage = new Playlist.PlaylistLoader(pl);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, FILENAME);
            setStatus(PlaylistStatus.SAVED);
            // Notify calling component
            sendPlaylistSavedBroadcast(FILENAME);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(FILENAME, null);
        }
    }

    /**
     * Updates the in-memory field used by the broadcasts and the stored copy read by the static
     * helpers.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        persistStatus("STATUS", s);
    }

    private void persistStatus(String key, PlaylistStatus s) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev609878.app582424.Audio623107.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes before returning, so a component that reads the status right after
                // this call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the field when the broadcast is sent, so callers set the status first.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }
}
