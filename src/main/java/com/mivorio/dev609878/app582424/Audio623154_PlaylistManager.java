/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Each request
 * sets a PlaylistStatus that is held in a field and also written to private SharedPreferences, so
 * the static status helpers can answer from any ContextWrapper without a service instance. A
 * successful load or expand replaces the static currentPlaylist, and a later save writes that
 * playlist out. A cancel request is caught in onStartCommand on the main thread, where it sets
 * volatile flags and loader or expander states that the busy worker checks once its work returns.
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

public class Audio623154_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the last status written by any instance of this service. With no stored value it
	 * yields UNKNOWN, and a stored name that matches no PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREF_NAMESPACE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * Returns true if the stored playlist status is EXPANDING.
	 * @param ctx ContextWrapper
	 * @return boolean true if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both this check and isSavingOrExpanding, so callers see an
	 * expansion as blocking loads and saves alike.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio623154_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and the service lifecycle runs onCreate before
		// any intent reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so its file write is not marked cancelled, while a load
		// is cancelled by setting the loader state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio623154_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Status becomes LOADING before any work, so isLoadingOrExpanding reports true
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS_DEFAULT
						);
				// A null or empty filename fails at once, and broadcastError omits the filename
				// extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel signal wins over the result, so a playlist loaded just before a
					// cancel is dropped and currentPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else { // playlist == null
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			} else if (Audio623154_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static currentPlaylist. With none set, the
				// request ends with ERROR_EXPANDING and an error broadcast that carries no
				// filename or id.
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistId = original.id;
					// Each resource id is 0 when its extra is missing, and the four string arrays
					// are read from the app resources and passed to expand together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename other than the empty
					// string. A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point ends the request before any expander
					// is built.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// copy non-track info from the original playlist
								expander.fileUrl = original.fileUrl;
								expander.hashFile = original.hashFile;
								expander.imageUrl = original.imageUrl;
								expander.tracksFile = original.tracksFile;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after expand returns, and the error carries the id
					// captured before expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Status becomes EXPANDED before the broadcast, so a receiver that calls
						// isExpanding already sees false.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(original);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						if (autoSave) {
							// Auto-save runs on this same worker thread and moves status on to
							// SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else { // playlist == null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio623154_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist original = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no currentPlaylist or no filename, savePlaylist reports ERROR_SAVING and
				// broadcasts an error.
				savePlaylist(original, filename);
			} else if (Audio623154_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel reaches a request the worker
		// is still processing. The volatile fields make these writes visible to that thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio623154_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent ignores it when its
		// turn comes.
		return super.onStartCommand(intent, flags, startId);
	}



	/**
	 * Returns a parsed playlist only when the file loads and is fresh. Otherwise it returns null
	 * and leaves status STALE, NOT_FOUND, ERROR_LOADING, or LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the call.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maximum of 0 or less skips the check. With the one-day default, a file
					// stamped two hours earlier has age 7200000 and is fresh, one stamped 25 hours
					// earlier has age 90000000 and is stale, and a timestamp later than now gives
					// a negative age and is also stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						AudioService.onPlaylistLoaded(playlist);
					} else { // playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The new loader wrapping the playlist replaces the field, so a cancel that arrives during
		// the write targets this save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change passes through here so the field and the stored preference stay in step.
	 * broadcastError reads the field, so status must be set before it is called.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREF_NAMESPACE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so a getStatus call made
				// after this returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers how the request ended, for example ERROR_EXPANDING
		// versus CANCELLED_EXPANDING.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}



	/**
	 * Builds an explicit intent for this service. The age extra of 0 makes loadPlaylist accept the
	 * file whatever its timestamp, whereas an intent with no age extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audio623154_PlaylistManager.ACTION_LOAD, null, context, Audio623154_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means no maximum age
		return intent;
	}

	public Audio623154_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio623154_PlaylistManager");
	}

	/**
	 * Action and broadcast names all share this prefix, which getActionPrefix exposes for matching
	 * intent filters.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev609878.app582424.Audio623154.PlaylistManager.";

	private static final String SHARED_PREF_NAMESPACE = "com.mivorio.dev609878.app582424.Audio623154.PlaylistManager";

	/**
	 * Preference key under which setStatus stores the status name and getStatus reads it.
	 */
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Every intent extra key is built on this prefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// one day
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	/**
	 * Static, so the playlist outlives each service instance. Load and expand set it, expand and
	 * save read it, and other classes reach it through the getter and setter.
	 */
	private static Playlist currentPlaylist = null;

	// non-static members
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last stored status. It is volatile because onDestroy and onStartCommand read it
	 * on the main thread while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel in onStartCommand and checked by load and expand on the worker thread.
	 */
	private volatile boolean cancelled;
}
