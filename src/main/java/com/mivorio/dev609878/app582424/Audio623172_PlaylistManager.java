/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through in-process broadcasts. Every step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so static helpers can check progress from
 * other components without a service instance. The static currentPlaylist is shared state across
 * requests: a successful load sets it, expand reads it and replaces it with the expanded playlist,
 * and save writes whatever it holds. A cancel request arrives on the main thread through
 * onStartCommand and marks the running loader or expander, which the worker checks after each
 * step.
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

public class Audio623172_PlaylistManager extends IntentService {

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio623172_PlaylistManager() {
        super("Audio623172_PlaylistManager");
    }

    /**
     * Set in onCreate, so the broadcast helpers only work once the service has been created; its
     * broadcasts reach only receivers in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Action names share the prefix returned by getPackagePrefix, but the extra keys below use a
     * shorter prefix without the audio segment.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.action.CANCEL";
    
    private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast uses CATEGORY_DEFAULT; error and not-loaded broadcasts carry the status
     * name, so receivers can tell which failure occurred.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file holding a single key, STATUS_PREF, whose value is a PlaylistStatus name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader storageTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Once set by a cancel request, nothing here clears it, so later load and expand requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623172_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age makes loadPlaylist accept a stored playlist of any age, unlike the
        // one-day default used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }


    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                String stringStatus = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(stringStatus);
            }
        }
        return readStatus;
    }

    /**
     * Matches the prefix of the action and broadcast names, not the extra keys.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev609878.app582424.Audio623172.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static Playlist currentPlaylist;

    /**
     * Any path other than a successful save falls through to ERROR_SAVING: a null playlist, a null
     * or empty filename, or an IOException from the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy and onStartCommand can see the running save.
            storageTask = new Playlist.PlaylistLoader(playlist);
            if (storageTask == null) {
                return;
            }
            try {
                storageTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Status is set before broadcastError because the error broadcast reads the status field.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the file loads without failure or cancellation and is fresh;
     * every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        storageTask = new Playlist.PlaylistLoader();
        if (storageTask != null) {
            try {
                long nowTimeMillis = System.currentTimeMillis();
                storageTask.load(this, filename);
                // A cancelled but not failed load sets no status here, leaving LOADING for
                // onHandleIntent to turn into CANCELLED_LOADING.
                if (!(storageTask.isCancelled() || storageTask.hasFailed())) {
                    boolean isOld = false;
                    long fileTimeMillis = storageTask.timestamp;

                    // A non-positive maximum age means any stored playlist is accepted
                    long age = nowTimeMillis - fileTimeMillis;
                    // Example: with maxAgeMillis 86400000 and a file written 100000000 ms ago, age
                    // exceeds the limit and the result is STALE; a timestamp in the future gives a
                    // negative age, which is also STALE.
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            isOld = true;
                        }
                    }

                    if (isOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is read and handed to AudioService; a stale one is
                        // never read.
                        loadedPlaylist = storageTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (storageTask.hasFailed()) {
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

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * These checks read the persisted status, so they reflect the most recent request even when
     * called from another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return PlaylistStatus.LOADING == currentStatus || PlaylistStatus.EXPANDING == currentStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return PlaylistStatus.SAVING == currentStatus || PlaylistStatus.EXPANDING == currentStatus;

    }

    /**
     * Keeps the in-memory and persisted status in step; commit writes synchronously, so a status
     * read right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_PREF, newStatus);
    }

    private void saveStatus(String statusPref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPref, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The playlist id is added only when known, e.g. expand failures after a playlist was found.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish, but a pending or running load is marked cancelled and
     * any active expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING != getStatus()) {
            if (storageTask != null) {
                if (storageTask.isPending() || storageTask.isRunning()) {
                    storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    private PlaylistStatus getStatus() {
        return status;
    }

    /**
     * Requests run in arrival order on the worker thread, each moving the status through an
     * in-progress value to a final one followed by a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than 86400000 ms, one day, count as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation flag wins over the loaded result, so a playlist read just
                    // before cancel is not published.
                    if (cancelled || (storageTask != null && storageTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on a successful load; a
                                // failed or stale load keeps the previous one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Covers STALE, NOT_FOUND and ERROR_LOADING, which the receiver tells
                            // apart by the status extra.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Expansion works on the playlist from the last successful load or set call; with
                // none, the request ends as ERROR_EXPANDING with no id.
                Playlist unexpandedPlaylist = getLoadedPlaylist();
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Each resource id must name a string array; an absent extra yields 0, and
                    // getStringArray throws for an id that names no resource.
                    int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving regardless of the flag; a null filename
                    // keeps the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                String playlistName = unexpandedPlaylist.title;
                                expandTask = new Playlist.PlaylistExpander(playlistId, playlistName);
                                if (expandTask != null) {
                                    String[] titles = resources.getStringArray(titlesResource);
                                    String[] descriptions = resources.getStringArray(descriptionsResource);
                                    String[] files = resources.getStringArray(filesResource);
                                    String[] trackTypes = resources.getStringArray(trackTypesResource);

                                    // The expander takes its metadata from the unexpanded
                                    // playlist, so only the tracks come from the resource arrays.
                                    expandTask.description = unexpandedPlaylist.description;
                                    expandTask.dataSource = unexpandedPlaylist.dataSource;
                                    expandTask.folderAndArtistId = unexpandedPlaylist.folderAndArtistId;
                                    expandTask.imageUrl = unexpandedPlaylist.imageUrl;

                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types, which differs from the order they
                                    // were read.
                                    expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel arriving during expansion marks the expander, so it is checked
                    // before the result is used.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(unexpandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs only after the expanded broadcast and replacement of
                            // currentPlaylist, and savePlaylist sends its own saved or error
                            // broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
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
                // Saves whatever currentPlaylist holds at this point, which may be an expanded
                // playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the task the worker
     * is running now rather than waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storageTask != null) {
                    storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // The cancel intent is still passed to the superclass below and reaches
                // onHandleIntent, which ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
