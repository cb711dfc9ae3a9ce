/*
 * A background service runs load, expand and save requests for a playlist one at a time on its
 * worker thread and reports each outcome through local broadcasts. Loading reads a file and keeps
 * it only if its timestamp is within a maximum age. Expanding builds a larger playlist from the
 * current one plus four string-array resources, and can save it afterwards; saving writes the
 * current playlist to a file. A successful load or expand becomes the static current playlist,
 * which other code reads and sets through static accessors. Each step records a status both in a
 * volatile field and in shared preferences, where static helpers read it back, and a cancel
 * request skips the queue to stop the running loader and expander.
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
 * Requests arrive as intents built with the ACTION_ constants. The base class delivers them in
 * order to onHandleIntent on one worker thread, while onStartCommand and onDestroy run on the main
 * thread, which is why the worker-state fields are volatile.
 */
public class Audio623123_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. It is the playlist that expand and save
     * act on, and load and expand replace it only when they succeed.
     */
    private static Playlist currentPlaylist;

    /**
     * Preferences file holding the last status under the key "STATUS". saveStatus writes it and
     * getStoredStatus reads it, so code outside the service can check progress.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager";
    // default maximum age of a loaded playlist file (one day)
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // loads a playlist from a file
    private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager.action.LOAD";
    /**
     * Carries the playlist path for load and save requests and is echoed back in loaded,
     * not-loaded, saved and error broadcasts.
     */
    private static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    /**
     * Optional; when absent the one-day default applies. A value of 0 or less turns off the age
     * check in loadPlaylist.
     */
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // no playlist was loaded
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // file was loaded OK
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
        "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Expand works on the current playlist, so a load must have succeeded, or setCurrentPlaylist
     * been called, first; otherwise the request ends in ERROR_EXPANDING.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager.action.EXPAND";
    /**
     * The four resource-ID extras each name a string array and default to 0 when missing.
     * getStringArray(0) throws Resources.NotFoundException, so callers must supply all four.
     */
    private static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // path/filename for expanded playlist
    private static final String INTENT_EXTRA_FILENAME_EXPANDED = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    /**
     * Sent after a successful expand, carrying the new playlist's id.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Handled in onStartCommand rather than on the worker thread, so it takes effect while an
     * earlier request is still running.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager.action.CANCEL";

    /**
     * Carries the playlist id in loaded and expanded broadcasts and, when one is known, in error
     * broadcasts.
     */
    private static final String INTENT_EXTRA_CURRENT_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only when the expanded filename extra is not the empty string. That filename extra uses
     * the same key string as INTENT_EXTRA_FILENAME, so a request carries one filename value under
     * both names.
     */
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // saves the current playlist to a file
    private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager.action.SAVE";
    // playlist was saved OK
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent for each failed or cancelled request; receivers tell the cause apart by the status
     * extra.
     */
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager.broadcast.ERROR";
    /**
     * Holds a PlaylistStatus name, taken from the status field at the moment the broadcast is
     * built.
     */
    private static final String INTENT_EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate; broadcasts sent through it stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read on the main thread by cancel and destroy. savePlaylist
     * also stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a cancel request. onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * A new expander is created for each expand request.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the latest status. setStatus keeps it in step with the stored copy, and
     * broadcasts read it when they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio623123_PlaylistManager() {
        // The name passed up is used for the worker thread.
        super("Audio623123_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because onHandleIntent, which sends the broadcasts, only runs after
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Setting the state directly stops a loader that checks it; the expander gets
                    // its own cancel call below.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to super below, and onHandleIntent ignores a
                // cancel action.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saving loader, so during a save it is left alone and the
        // write can finish, while a load is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any checks, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                // Defaults to one day. createLoadIntent always sets 0, which skips the age check.
                long maxAgeMillisecs = PLAYLIST_MAX_AGE_MILLISECS;
                if (intent.hasExtra(INTENT_EXTRA_MAX_AGE_MILLISECS)) {
                    maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                }

                // A null or empty filename ends the request at once with ERROR_LOADING; the error
                // broadcast includes the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the result, so a cancel wins even if loadPlaylist returned a
                    // playlist. loadPlaylist leaves the status at LOADING on a cancel, and it is
                    // replaced here.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent localIntent = new Intent();
                        // Action for the Intent
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        // The category for the Intent
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Populates the Intent with the status and the playlist filename
                        localIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                        localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    else if (playlist != null) {
                        final Intent localIntent = new Intent();
                        // Action for the Intent
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        // The category for the Intent
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Populates the Intent with the playlist filename
                        currentPlaylist = playlist;
                        // currentPlaylist was replaced just above, so the id sent belongs to the
                        // newly loaded playlist.
                        localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        localIntent.putExtra(INTENT_EXTRA_CURRENT_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the rest of the request works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String expandedPlaylistFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME_EXPANDED);
                    boolean saveExpandedPlaylist = false;
                    // Only an empty-string filename turns saving off here. A null filename reaches
                    // savePlaylist, which reports ERROR_SAVING for a null filename.
                    if (!"".equals(expandedPlaylistFilename)) {
                        saveExpandedPlaylist = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived earlier stops the request before any resources are
                    // read; the error broadcast carries the source playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts with the source id and title; the other metadata
                            // is copied below before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.link = sourcePlaylist.link;
                                // expand takes the four arrays, and its result is built into the
                                // new playlist.
                                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes first, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the source playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (expandedPlaylist != null) {
                            final Intent localIntent = new Intent();
                            // Action for the Intent
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            // The category for the Intent
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Populates the Intent with the playlist id
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(INTENT_EXTRA_CURRENT_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Saving runs after the expanded broadcast and sets its own SAVING, then
                        // SAVED or ERROR_SAVING, status, replacing EXPANDED.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself. A null current playlist or a missing
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; otherwise returns null. Every
     * outcome except cancel records a status, and a cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured against the time the request
                // began.
                final long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // loading was cancelled or failed, don't read the playlist
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives an age of 90,000,000, which is over the limit, so the
                    // result is STALE. A timestamp ahead of now gives a negative age and is also
                    // STALE.
                    final long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 &&
                        (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // loaded OK but file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Reached only after the age check passes, so a stale file is never read
                        // into a Playlist.
                        playlist = playlistLoader.readPlaylist(this);
                        // loaded playlist OK
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a failed write all fall through to
     * ERROR_SAVING and an error broadcast with the filename. The saving loader replaces
     * playlistLoader, and onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);

                // saved OK
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns here so the error path below runs only on failure.
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change goes through here, so the field and the stored copy agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent localIntent = new Intent();
        // Action for the Intent
        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        // The category for the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Populates the Intent with the playlist filename
        localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Gives UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStoredStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the failure status before calling. The filename and
     * id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent localIntent = new Intent();
        // Action for the Intent
        localIntent.setAction(BROADCAST_ACTION_ERROR);
        // The category for the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Populates the Intent with the status, filename and playlist id
        localIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(INTENT_EXTRA_CURRENT_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Every ACTION_ and BROADCAST_ACTION_ string starts with this prefix, while the extra keys use
     * a different one, so a prefix test picks out only the actions.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623123.PlaylistManager.";
    }

    /**
     * Builds an explicit load request for this service with a max age of 0, so loadPlaylist
     * accepts the file whatever its age.
     */
    static Intent createLoadIntent(final Context context,
                                   final String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD,
                                         null,
                                         context,
                                         Audio623123_PlaylistManager.class);
        // path/filename of playlist
        intent.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the stored status, so any component with a ContextWrapper can call it, even when the
     * service is not running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING or EXPANDING as last stored by setStatus.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING or EXPANDING as last stored by setStatus.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist set by the last successful load or expand, or by setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Installs a playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
