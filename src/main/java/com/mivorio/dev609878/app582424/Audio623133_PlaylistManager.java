/*
 * Runs on a background worker thread to load, expand and save a playlist, tracking progress as a
 * PlaylistStatus kept in SharedPreferences and reporting outcomes through LocalBroadcastManager.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through a
 * Playlist.PlaylistLoader and stores the result in the static currentPlaylist. EXPAND builds a new
 * playlist from string-array resources with a Playlist.PlaylistExpander, replaces currentPlaylist
 * and can then save it. SAVE writes currentPlaylist to a named file. Cancellation arrives through
 * onStartCommand, which sets the volatile cancelled flag and the loader or expander state that the
 * worker checks after each step; static helpers let other components read the persisted status
 * from any ContextWrapper.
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

public class Audio623133_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel; savePlaylist also reuses it for the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance for as long as the process lives; LOAD and
     * EXPAND replace it, EXPAND and SAVE read it, and setCurrentPlaylist lets other code seed it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written by updateStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it to tell receivers why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only in onStartCommand and never set back to false in this class, so once it is true,
     * every later LOAD or EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio623133_PlaylistManager() {
        super("Audio623133_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age; an intent built without this
     * extra would instead get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623133_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure or staleness. A cancel leaves status at LOADING, and a failed
     * open sets ERROR_LOADING. The caller then broadcasts PLAYLIST_NOT_LOADED with whatever status
     * was last set.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now;
                long stalenessMillis;

                // The clock is read before the load, so staleness is measured against when loading
                // started, not how long the load took.
                now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with maxAgeMilliSecs of 86400000, a timestamp 3600000 ms before now
                // gives staleness 3600000 and is accepted; a timestamp after now gives a negative
                // value and is rejected as STALE.
                stalenessMillis = now - loader.timestamp;
                // A maximum age of zero or less accepts a playlist of any age
                if (maxAgeMilliSecs > 0) {
                    if (stalenessMillis < 0 || stalenessMillis > maxAgeMilliSecs) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // The playlist is read only after the cancel, failure and age checks pass, so a
                // stale file is never parsed.
                playlist = loader.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * ACTION_ and BROADCAST_ constants begin with this string; the EXTRA_ constants do not.
     */
    public static String getPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input skips SAVING and goes straight to ERROR_SAVING. An IOException leads to
     * the same status. Both cases broadcast an error that carries the file name, which may be
     * null. Success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String destFileName) {
        boolean success = true;

        if (playlist == null || destFileName == null || "".equals(destFileName)) {
            success = false;
        } else {
            updateStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, destFileName);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(destFileName);
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destFileName, null);
        }
    }

    /**
     * Updates the field and the preferences together, so the status seen inside the service and
     * the one seen through readStatus stay the same.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String receiver) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, receiver);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made after
     * updateStatus returns already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell ERROR_ and CANCELLED_ outcomes apart; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String receiver, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (receiver != null) {
            intent.putExtra(EXTRA_FILENAME, receiver);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Default maximum age for LOAD intents that lack EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    public static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623133.PlaylistManager.broadcast.ERROR";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without an instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent, which is what makes the broadcast helpers usable.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is the one created by savePlaylist and keeps its
        // state; otherwise a pending or running loader is marked CANCELLED before the service goes
        // away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success = true;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always supplies
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                // A missing or empty file name ends the request with ERROR_LOADING and an error
                // broadcast, without creating a loader.
                if (playlistFile == null || "".equals(playlistFile)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                } else {
                    playlist = loadPlaylist(playlistFile, maxAge);
                }

                // Any cancel signal discards the result, even a playlist that loaded fully:
                // currentPlaylist is left unchanged and the status becomes CANCELLED_LOADING.
                success = success && !cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled());
                if (success) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left in
                // currentPlaylist; with none it fails at once with ERROR_EXPANDING.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String destFileName = null;
                boolean saveAfterExpanding = false;

                if (unexpandedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Each id must name a string-array resource; the default 0 is passed on
                    // unchanged, and Resources.getStringArray throws Resources.NotFoundException
                    // for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    destFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra to be true and the name to be non-empty; a null name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(destFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // Checked before any resources are read, so a cancel received earlier skips
                    // the expansion work entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                expander.description = unexpandedPlaylist.description;
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;

                                // The four arrays go to expand in the order files, titles,
                                // descriptions, types; build returns the new playlist.
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // A cancel that reaches the expander while expand is running is detected here;
                    // any playlist it built is discarded, and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, since
                            // currentPlaylist is replaced only afterwards.
                            AudioService.onPlaylistExpanded(unexpandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED
                                // can read the expanded playlist through getCurrentPlaylist.
                                currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the persisted status
                            // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, destFileName);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylist.id);
                        }
                    }

                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist. savePlaylist sets SAVING again on valid input, or
                // ERROR_SAVING when the playlist or the name is missing.
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String destFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, destFileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread as soon as an intent arrives, while onHandleIntent
     * takes intents one at a time on the worker. A cancel therefore has to act here to reach work
     * already in progress.
     */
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
                // Asks the service to stop; onDestroy then applies the same cancellation to any
                // pending or running loader and expander.
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included; the CANCEL intent later
        // reaches onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
