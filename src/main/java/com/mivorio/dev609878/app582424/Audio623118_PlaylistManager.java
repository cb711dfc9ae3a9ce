/*
 * Runs as a background intent service that loads, expands and saves one playlist, kept in a static
 * field that the rest of the app reads and writes. Each request arrives as an intent and is
 * handled on the worker thread by onHandleIntent, which records progress through setStatus and
 * reports the outcome with local broadcasts. setStatus writes the status to a volatile field and
 * also to private SharedPreferences, so the static readStatus and isBusy helpers can query it
 * without a service instance. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it flags the worker and the current loader or expander so a running job can stop early.
 * Expanding builds a new playlist from four string-array resources and can go on to save the
 * result.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623118_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread replaces these on each request while onStartCommand and
     * onDestroy read them from the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * this field, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives one service instance: LOAD fills it, EXPAND reads it and
     * replaces it with the expanded result, and SAVE writes out whatever it holds.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL in onStartCommand; onHandleIntent checks it after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD =
            "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.action.CANCEL";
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
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app get them, and each one
     * carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.broadcast.ERROR";

    public Audio623118_PlaylistManager() {
        super("Audio623118_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness test, so a saved playlist loads however
     * old it is; a LOAD intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio623118_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The field is set first, so a broadcast sent straight after sees the new value, and the
     * preference copy keeps the static helpers in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    /**
     * EXPANDING counts as saving because an expansion can end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isBusySaving(ContextWrapper context) {
        boolean busySaving = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            busySaving = true;
        }

        return busySaving;
    }

    /**
     * Returns UNKNOWN until some setStatus has stored a STATUS key in the same preferences file
     * that writeStatusPref uses.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref =
                context.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623118.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    /**
     * EXPANDING counts as loading because an expansion works on the playlist that LOAD produced.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        boolean busyLoading = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            busyLoading = true;
        }

        return busyLoading;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getPreferencesName() {
        return "com.mivorio.dev609878.app582424.Audio623118.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path uses it, and onCreate runs before any
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so a save in progress is left to finish; a
        // running or pending expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, the default of one day applies.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename never reaches the loader; it ends as ERROR_LOADING, and
                // the error broadcast has no filename extra when the name was null.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over the result, so even a playlist that loaded
                    // is dropped; the expander check sees whatever expander an earlier EXPAND on
                    // this instance left behind.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        // On success the status is already FRESH, set by loadPlaylist, and the
                        // broadcast carries both the filename and the playlist id.
                        loadedPlaylist = result;

                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left (STALE, NOT_FOUND or
                        // ERROR_LOADING), so receivers can tell why nothing loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                // Expanding needs a playlist from an earlier LOAD; without one it goes to
                // ERROR_EXPANDING and broadcasts an error with neither filename nor id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId;

                    // Each id must name a string-array resource, because getStringArray throws
                    // Resources.NotFoundException for 0 or for an unknown id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename gives !"".equals(null) == true, so the save still runs and
                    // savePlaylist turns it into ERROR_SAVING; an empty filename turns the save
                    // off.
                    final boolean doSave =
                            !"".equals(saveFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlistId = playlist.id;

                    // Checked before any resource is read, so a cancel that arrived earlier stops
                    // the expansion with no work done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and title,
                                // then copies description, author, imageUrl and link so the
                                // expanded playlist keeps them.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);
                                if (playlistExpander != null) {
                                    String[] localFiles =
                                            resources.getStringArray(filesResId);
                                    String[] trackTitles =
                                            resources.getStringArray(titlesResId);
                                    String[] trackDescriptions =
                                            resources.getStringArray(descrResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.link = playlist.link;

                                    result = playlistExpander.
                                            expand(localFiles, trackTitles, trackDescriptions, trackTypes).
                                            build();
                                }
                            }
                        }
                    }

                    // A cancel that reached the expander mid-run wins over any result it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            // Order on success: status EXPANDED, AudioService notified, static
                            // playlist replaced, EXPANDED broadcast with the id, then the optional
                            // save moves the status to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = result;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (doSave) {
                                savePlaylist(result, saveFilename);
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
                // savePlaylist sets SAVING again itself; if no playlist is loaded or the filename
                // is null or empty, it ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the stored copy is fresh. Otherwise the status shows why: still
     * LOADING if the loader was cancelled, ERROR_LOADING if it failed, STALE if too old, NOT_FOUND
     * for a missing file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Nothing to load.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: maxAge 86,400,000 with a timestamp saved 2 hours ago gives age
                    // 7,200,000, so the playlist is FRESH; a timestamp in the future gives a
                    // negative age, which is STALE unless maxAge is 0 or less.
                    long ageMillisecs = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 ||
                            (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistLoader with a saving loader means a CANCEL can mark it cancelled,
            // while onDestroy leaves it alone as long as the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);

                // SAVED is set only after save returns without throwing; the SAVED broadcast
                // carries just the filename.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf ends the service, and its onDestroy cancels whatever is still pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast carries the status at the moment it is sent, so callers set the error status
     * first; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
