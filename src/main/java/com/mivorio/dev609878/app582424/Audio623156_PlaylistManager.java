/*
 * Runs playlist load, expand, save and cancel requests one at a time on a background worker and
 * reports each outcome as a local broadcast. Each request sets a status through setStatus, which
 * stores it in a field and in private preferences, so readStatus and the
 * isLoading/isExpanding/isSaving helpers can query progress without holding the service instance.
 * A load fills the shared static currentPlaylist, an expand reads it and replaces it with the
 * expanded result, and a save writes it to a file. A cancel request is caught in onStartCommand so
 * it can flag the loader and expander in use while an earlier request is still running.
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

import com.mivorio.dev609878.app582424.Playlist.PlaylistExpander;
import com.mivorio.dev609878.app582424.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623156_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with the prefix returned by getActionPrefix; the
     * extra keys below use a different prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";

    private static final String PREFERENCES_NAME = "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of this service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist; a load sets it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistLoader store;
    private volatile PlaylistExpander expander;

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	public Audio623156_PlaylistManager() {
		super("Audio623156_PlaylistManager");
	}

    /**
     * Returns the common start of the action and broadcast names above, which receivers can match
     * against.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev609878.app582424.Audio623156.PlaylistManager.";
    }

    // Preference Interface

    private void saveStatus(String key, PlaylistStatus status) {
		// Uses commit rather than apply, so the status is on disk before the next step of the
		// request runs.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it converts the stored enum
	 * name back to a value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623156_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a load started through
        // this intent always reads the file.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Gets the current playlist if any
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each of these helpers reads the persisted status, so it reflects the last status any
     * instance of the service stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A running save is left alone so the file can finish being written, but a pending or
    	// running load is marked cancelled; an active expander is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
            	store.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
    	if (expander != null
    		&& (expander.isPending() || expander.isRunning()))
    		expander.cancel();
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is stored before any checks, so readers see LOADING even when the
                // file name turns out to be missing.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, a cached playlist up to one day old counts as fresh.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                	return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // A cancel that arrives during the load can show up in any of three places: the
                // flag, the loader state or the expander, so all are checked before the result is
                // used.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(ACTION_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist is published before the broadcast is sent, so
                        // receivers can fetch it at once with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_FILENAME, fileName);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcast);
                    }
                } else {
                    // broadcast a notification that the playlist did not get loaded
                    Intent bcast = new Intent();
                    bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, including when the
                    // loader fails without throwing.
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(bcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The expand step works on currentPlaylist from an earlier load or
                // setCurrentPlaylist call, and fails with ERROR_EXPANDING if there is none.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent; the four string arrays
                // are handed to the expander together.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the flag and a file name that is not empty; a null
                // name still passes here, and savePlaylist then reports ERROR_SAVING.
                boolean isSaveAfterExpand = !"".equals(filename)
                	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
            	// A cancel received before expansion starts ends the request without building an
            	// expander.
            	if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
	            	Resources res = null;
	            	if (playlist != null && (res = getResources()) != null) {
	            		// Expand the playlist
	            		if ((expander = new PlaylistExpander(playlist.id, playlist.title)) != null) {
	            			String[] files = res.getStringArray(filesResId);
		            		String[] titles = res.getStringArray(titlesResId);
		            		String[] descrs = res.getStringArray(descrsResId);
		            		String[] types = res.getStringArray(typesResId);
	            			// The expander copies the playlist's artist, image, album and genre so
	            			// the expanded playlist keeps them.
	            			expander.artist = playlist.artist;
	            			expander.imageUrl = playlist.imageUrl;
	            			expander.album = playlist.album;
	            			expander.genre = playlist.genre;
	            			expandedPlaylist = expander.expand(files, titles, descrs, types).build();
	            		}
	            	}
                }

                // Checked before the result is used, so a cancel during expand is reported as
                // CANCELLED_EXPANDING even if expand returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(playlist);

                	if (expandedPlaylist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bcast);
                    }

                	// The save runs on this same worker thread, after the expanded broadcast has
                	// been sent.
                	if (isSaveAfterExpand) {
	                    savePlaylist(expandedPlaylist, filename);
	                }
                } else {
                    // broadcast an error that the playlist was not expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A missing playlist or file name leads savePlaylist to report ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread as each intent arrives, before the intent is
    	// queued for onHandleIntent, so a cancel takes effect while an earlier request is still
    	// being processed.
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stops expand requests that have not started yet; the loader state and
                // the expander's cancel stop work already under way.
                cancelled = true;
                if (store != null)
                	store.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                	expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        // Every intent, cancel included, is still passed to the superclass so it is queued; a
        // cancel then does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgePlaylistMilliSecs) {
        Playlist playlist = null;
        if ((store = new PlaylistLoader()) != null) {
            try {
                // now is read before the load, so the time the load takes is not added to the
                // playlist's age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // if max age set to zero then always reload playlist
                    final long playlistAge = now - store.timestamp;
                    if (maxAgePlaylistMilliSecs <= 0
                            || (playlistAge >= 0 && playlistAge <= maxAgePlaylistMilliSecs)) {
                        // The playlist is read only when it is fresh; a stale one leaves the
                        // result null, and the caller reports that with the STALE status.
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
            // Replaces the store field, so a cancel arriving during the save targets this saver;
            // onDestroy spares it while the status is SAVING.
            if ((store = new PlaylistLoader(playlist)) != null) {
                try {
                	store.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
                	broadcastPlaylistSaved(filename);
                	// The early return skips the error path below, which handles every other
                	// outcome: a null playlist, an empty or null name, or an IOException.
                	return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Indicates the playlist has been saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(ACTION_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * broadcast an error as a result of loading, expanding or saving the playlist
     *
     * @param filename
     *              The name of the file (can be null)
     * @param playlistId
     *              The playlist identifier (can be null)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(ACTION_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent with the error, so setStatus must run before this method to
        // tell receivers which step failed.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Updates the in-memory field first, then persists it for readStatus callers in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
}
