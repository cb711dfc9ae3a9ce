/*
 * Runs playlist work on the IntentService worker thread, chosen by the action of each incoming
 * intent: load a playlist from a file, expand the current playlist from string-array resources, or
 * save it to a file. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through readStatus and the helpers built on it.
 * Each outcome is announced with a local broadcast that carries the status, the filename or the
 * playlist id. The last loaded or expanded playlist is kept in a static field, and both expand and
 * save work from it, so a load or setCurrentPlaylist must come first. Cancel intents take effect
 * at once in onStartCommand, on the main thread, by flagging the running loader or expander.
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

/**
 * The worker thread handles intents one at a time in arrival order, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields are the ones both sides touch.
 */
public class Audio623152_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623152.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623152.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623152.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623152.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623152.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623152.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623152.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623152.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREF_SHARED = "com.mivorio.dev609878.app582424.Audio623152.PlaylistManager";
    private static final String PREF_PREFIX = PREF_SHARED + ".";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate, which runs before any intent is delivered; every broadcast stays inside the
     * app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Replaced on every load and save, so onStartCommand and onDestroy only reach the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a cancel intent and read by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a stopped service instance and is shared by every instance in the
     * process; expand and save read it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;



    public Audio623152_PlaylistManager() {
        super("Audio623152_PlaylistManager");
    }
    /**
     * The shared-preferences file name followed by a dot, for building keys in the same namespace.
     */
    public static String getKeyPrefix() {
        return PREF_PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Builds an explicit intent to this service. The max age of 0 turns off the staleness check in
     * loadPlaylist, so the file is read however old it is, unlike the default used when the extra
     * is absent.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio623152_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader ends
     * cancelled or failed. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try{
                // Taken before the load, so the time the load itself takes is not counted in the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a file stamped 5000 ms before now, with maxAgeMillis 1000, gives
                    // 5000 > 1000 and is reported STALE; a stamp in the future gives a negative
                    // duration and is also stale.
                    final long durationMillis = currentTimeMillis - playlistLoader.timestamp;

                    // A max age of 0 or less skips the age check entirely.
                    if (maxAgeMillis > 0L) {
                        if (durationMillis < 0L || durationMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    playlist = playlistLoader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is told here, before the caller broadcasts the result, and
                    // is told even if a cancel arrives afterwards.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it, so
                // a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename, which may itself be null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a write in
            // progress runs to the end.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader    = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Sent only after the status is SAVED, so a receiver that polls readStatus
                    // sees the final state.
                    broadcastSaved(filename);

                    saved = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every transition goes through here, which keeps the field and the persisted value in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the value is stored before the next step or broadcast, and
     * readStatus in other components sees it.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_SHARED, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());

                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is the field's current value, so callers set the error status first. A null
     * filename or id is left out rather than put as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Reads the status persisted by the service and defaults to UNKNOWN when none was ever saved;
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREF_SHARED, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These checks read the persisted status, so they answer even when no service instance is
     * running and reflect the last status written.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startid) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader's state is set directly; the worker checks isCancelled after load
                    // returns.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service runs onDestroy, which cancels any expander that is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startid);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader is marked cancelled only while
        // it is reading or writing.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Each branch first sets LOADING, EXPANDING or SAVING, so pollers see that the work has
     * started.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default max age applies only when the extra is missing; buildLoadIntent
                // always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                // A missing or empty filename fails with ERROR_LOADING before any file is touched.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check comes first, so a playlist read just before a cancel is
                    // dropped and currentPlaylist keeps its old value.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra is STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the static current playlist, so a load must have
                // succeeded or setCurrentPlaylist been called.
                final Playlist unexpandedPlaylist = Audio623152_PlaylistManager.getCurrentPlaylist();

                final String unexpandedPlaylistId = (unexpandedPlaylist == null) ? null : unexpandedPlaylist.id;

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                } else {
                    // A missing resource extra defaults to 0, which is never a valid resource id,
                    // so getStringArray below throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(Audio623152_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio623152_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio623152_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio623152_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. For example, a missing filename
                    // with the flag set gives true, and the save then fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio623152_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The new expander keeps the source id and title, and the lines below
                            // copy artist, image URL, album and genre before expand is given the
                            // four arrays.
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (playlistExpander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                playlistExpander.artist = unexpandedPlaylist.artist;
                                playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;

                                playlistExpander.album = unexpandedPlaylist.album;

                                playlistExpander.genre = unexpandedPlaylist.genre;

                                playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // An expander cancel wins over any result; both the cancel and the error
                    // broadcasts carry the id of the unexpanded playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service receives the playlist as it was before expansion,
                        // while currentPlaylist and the broadcast take the expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saves the expanded playlist, so the file then holds the result of
                            // the expansion.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio623152_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

}
