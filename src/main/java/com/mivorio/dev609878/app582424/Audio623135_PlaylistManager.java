/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each result through in-process broadcasts. Every status change is stored in memory and committed
 * to SharedPreferences, so static helpers such as isLoadingOrExpanding can check progress from
 * outside the service. The static currentPlaylist is shared state: a successful load or expansion
 * replaces it, and expand and save read it, so a load or setCurrentPlaylist must come before
 * either. A cancel request sets flags from onStartCommand, and the worker checks those flags after
 * its loader or expander returns.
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
 * IntentService runs onHandleIntent on one worker thread while onStartCommand and onDestroy run on
 * the main thread, which is why the fields shared between them are volatile.
 */
public class Audio623135_PlaylistManager extends IntentService {

    /**
     * Request actions: LOAD, EXPAND and SAVE are dispatched in onHandleIntent, while CANCEL is
     * acted on in onStartCommand so it does not wait behind the request already running.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys used both on incoming request intents and on outgoing broadcasts; the filename
     * and playlist ID keys appear in both.
     */
    public static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PARAM_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    /**
     * Zero turns off the age check in loadPlaylist; when the extra is absent, onHandleIntent uses
     * a one-day limit.
     */
    protected static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the persisted status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager";

    /**
     * Shared by every instance and by static callers; the load and expand paths replace it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status this instance set; broadcasts read this field, while
     * static callers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset within an instance, so every later load or
     * expand in that instance reports itself as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled while it works.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast helper depends on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio623135_PlaylistManager() {
        super("Audio623135_PlaylistManager");
    }

    /**
     * Builds an intent for sending to this service with the parameters
     * required to load a playlist.
     *
     * @param context  context to pass to the Intent constructor.
     * @param filename The filename of the playlist to load.
     * @return the intent to pass to startService().
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Naming the service class makes this an explicit intent, delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623135_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // Zero makes loadPlaylist accept the file at any age, overriding the one-day default.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the specified playlist without any expanding.
     * Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     *
     * @param filename           The playlist filename to load.
     * @param maxAgeMilliseconds 0 to ignore, > 0 to return null if the playlist
     *                           is older than this age in milliseconds.
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist loadedPlaylist = null;
        // Stored in the field before load() runs, so a cancel arriving during the load reaches
        // this same loader.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Time is taken before loading, and age is measured from storage.timestamp.
                long tmNow = System.currentTimeMillis();
                storage.load(this, filename);
                // If the loader was cancelled, the status is left as the caller set it, normally
                // LOADING. If it failed without throwing, the status is ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = tmNow - storage.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms ago, the age
                    // exceeds the limit, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age, which is also STALE whenever
                    // maxAge is above zero.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        // The playlist is read and AudioService notified only on a fresh load; the
                        // loaded broadcast is sent later by onHandleIntent.
                        loadedPlaylist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Gets the status of the last load/expand/save operation, reading
     * from preferences.
     *
     * @param context Context to pass to getSharedPreferences().
     * @return a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when the key was never written; a stored string that names no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static public String getPreferencesName() {
        return "com.mivorio.dev609878.app582424.Audio623135.PlaylistManager.";
    }

    /**
     * Sets the current, in memory, playlist.
     *
     * @param playlist The playlist to set as current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components supply the playlist that a later expand or save acts on, without
        // loading a file.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist with the specified the filename.
     *
     * @param playlist The playlist to save.
     * @param filename The filename to save into.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the
        // broadcast carries the filename only when it is non-null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set even when called after an expansion, so onDestroy does not mark this
            // loader cancelled while the save runs.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    // The status is committed before the broadcast, so a receiver calling
                    // readStatus already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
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

    /**
     * Call this before broadcastError or the not-loaded broadcast, because both copy the status
     * field into the intent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before sending, so a receiver calling getCurrentPlaylist
        // gets the one just loaded; the playlist must be non-null because its id is read next.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String name, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, newStatus.name());
                // commit() writes synchronously, so the status is on disk before the caller's next
                // step, such as a broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed and how, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether the playlist is currently being expanded,
     * using the status saved in preferences.
     *
     * @param context Context used to get preferences.
     * @return true if is currently being expanded, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, which is the last value written by any instance and stays in
        // place after the service stops.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the playlist is currently being either loaded
     * or expanded, using the status saved in preferences.
     *
     * @param context Context used to get preferences.
     * @return true if is currently loading or expanding, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the playlist is currently being either saved
     * or expanded, using the status saved in preferences.
     *
     * @param context Context used to get preferences.
     * @return true if is currently saving or expanding, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance, before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is not marked cancelled here; a pending or running loader for a
        // load is, and loadPlaylist then sees isCancelled().
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Method from IntentService overridden to handle the intent to
     * load, save or expand or save/expand a playlist.
     *
     * @param intent Describes the operation and the filename/resources.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Defaults to one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any cancellation takes priority over the result, so a playlist read just
                    // before a cancel is still reported as CANCELLED_LOADING rather than loaded.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null playlist without cancellation means the file was stale, missing
                        // or unreadable.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so later writes to it do not affect this expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    String playlistId = playlist.id;
                    // All four array IDs are required: a missing extra gives 0, which is never a
                    // valid resource ID, so getStringArray throws.
                    int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null filename passes the empty check, so with the flag set saveAfter is
                    // true and savePlaylist then fails with ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    // A cancel already received stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand or onDestroy can cancel it while
                            // expand() runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist; the track data
                                // comes from the four resource arrays.
                                expander.title = playlist.title;
                                expander.subject = playlist.subject;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so an expansion cancelled partway reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the unexpanded playlist, because
                            // currentPlaylist is replaced only below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before sending, so receivers reading getCurrentPlaylist
                                // see the expanded playlist.
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the expanded broadcast, moving the status from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfter)
                                savePlaylist(expanded, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Saves whatever playlist is current at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the busy worker's loader and expander at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                // The loader is cancelled by setting its state directly, while the expander has
                // its own cancel().
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also triggers onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        // The CANCEL intent still goes to super, which queues it; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
