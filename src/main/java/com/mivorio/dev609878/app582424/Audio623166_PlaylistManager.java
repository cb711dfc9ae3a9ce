/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which keeps the status in a field and also persists it to shared preferences, so the static
 * readStatus helpers can check progress from any context. A load stores its result in the static
 * loadedPlaylist, and later expand and save requests read that same field, so a load or
 * setLoadedPlaylist must come first. Cancel requests are handled in onStartCommand on the main
 * thread: it sets a flag and cancels the current loader or expander, and the worker checks for
 * this around its long steps.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev609878.app582424.Playlist.PlaylistExpander;
import com.mivorio.dev609878.app582424.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623166_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the persisted status under PREF_STATUS; the running service
     * writes it and readStatus callers read it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter base than the action and broadcast names, so they do not start with
     * getPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio623166_PlaylistManager() {
        super("Audio623166_PlaylistManager");
    }

    /**
     * In-memory copy of the last status given to setStatus; broadcasts read it to report why
     * something failed. Volatile because onDestroy reads it on the main thread while the worker
     * writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread. loader is replaced by each load and by each
     * save.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Static, so it is shared by every instance and outlives the service; a successful load, a
     * successful expand and setLoadedPlaylist write it, and expand and save read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set by a CANCEL in onStartCommand; nothing here clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD request for filename that accepts data of any age; without the max-age extra,
     * onHandleIntent would apply a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null,
                context, Audio623166_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);

        // a max age of 0 disables the age check
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests work on, without
     * running a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error. All but a
     * cancel change status; on cancel the caller's LOADING stays.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;

        // load playlist
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request began rather
                // than when reading finished.
                long started = System.currentTimeMillis();
                loader.load(this, filename);

                // A failure sets ERROR_LOADING and a cancel leaves status untouched. Otherwise the
                // age is started minus the saved timestamp: with maxAgeMillis 86,400,000 and data
                // saved two hours earlier, millis is 7,200,000 and the playlist is read as FRESH.
                // A timestamp later than started gives a negative age, which counts as STALE
                // unless the age check is off.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading did not complete
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // compute how many milliseconds old the data is
                    long millis = started - loader.timestamp;

                    // verify that the data is not too old
                    if (maxAgeMillis <= 0 || (millis >= 0 && millis <= maxAgeMillis)) {
                        // data is not too old
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hands the playlist to AudioService before onHandleIntent checks for a
                        // cancel, so AudioService receives it even if the load is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // data is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as an error, and is caught
                // before the broader IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when none was ever saved. valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus constant name;
     * setStatus only ever stores name().
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the base that every ACTION_ and BROADCAST_ string starts with, followed by a dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623166.PlaylistManager" + ".";
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted preference, so they reflect the last status written even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone: the loader is marked cancelled only when status is not
        // SAVING, whereas a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                Intent broadcastIntent;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent sets 0, which
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from any source takes priority even when a playlist was read:
                    // status becomes CANCELLED_LOADING, replacing FRESH, and the result is not
                    // stored in loadedPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled() ||
                            (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared playlist once into a local, so a concurrent setLoadedPlaylist
                // cannot change it partway through the expansion.
                final Playlist loaded = loadedPlaylist;
                Intent broadcastIntent;

                if (loaded != null) {
                    final String loadedId = loaded.id;

                    // Each id must name a string array resource; getStringArray throws
                    // Resources.NotFoundException for an id of 0 or for any unknown id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which then records ERROR_SAVING.
                    final boolean saveAfter = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel received before the expansion starts ends the request at once with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            expander = new PlaylistExpander(loaded.id, loaded.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander's state must be filled in before expand is called,
                                // because expand receives only the four resource arrays.
                                expander.items = loaded.items;
                                expander.extras = loaded.extras;
                                expander.sourceUrl = loaded.sourceUrl;
                                expander.flags = loaded.flags;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the expansion is caught here through the expander, because
                    // the cancelled flag is checked only before the expansion starts.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loaded);

                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist with the expanded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfter) {
                            // Saving runs on the same worker thread after the EXPANDED broadcast,
                            // and moves status to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedId);
                    }
                } else {
                    // Expand needs a playlist from an earlier load or from setLoadedPlaylist;
                    // without one, there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this point; a null playlist or a missing
                // filename ends in ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveAsFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which fits in int arithmetic before it is widened to long.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Runs on the main thread for each start request, before the intent is queued, so a CANCEL
     * takes effect while the worker is still busy instead of waiting its turn. The intent is still
     * passed to super and queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action;

        if (intent != null) {
            action = intent.getAction();
        } else {
            action = "";
        }

        if (intent != null) {
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy cancelling anything still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, or a null or empty filename, fails before any I/O, with ERROR_SAVING and an
     * error broadcast that names the filename. A successful save broadcasts SAVED with the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, so a CANCEL during the save marks this saving loader as
            // cancelled.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatus(final String tag, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(tag, status.name());

                // commit writes synchronously, so a readStatus made right after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Single point for status changes: the field feeds broadcasts in this process, and the
     * preference feeds the static readers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so callers must set the failure status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Filename and id are added only when known, so receivers must allow for either being
        // absent.
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load, an expand or setLoadedPlaylist stores a playlist; failed requests leave
     * the previous value in place.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
}
