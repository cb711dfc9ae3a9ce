/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static readStatus helpers can query
 * it from other components without an instance. The loaded or expanded playlist is held in the
 * static currentPlaylist, which the expand and save actions take as their input. A cancel request
 * is acted on in onStartCommand on the main thread, by setting flags that the worker checks.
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

public class Audio623109_PlaylistManager extends IntentService {

	private static final String PLAYLIST_FILENAME_KEY =
		"com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID_KEY =
		"com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_STATUS_KEY =
		"com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
	private static final String FILES_RES_ID_KEY =
		"com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY =
		"com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY =
		"com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY =
		"com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY =
		"com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_KEY =
		"com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_PREFIX =
		"com.mivorio.dev609878.app582424.Audio623109.PlaylistManager.";
	/**
	 * CANCEL is handled in onStartCommand; the other three are handled in onHandleIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623109"
		+ ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives this service instance; successful loads and expands replace it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request in onStartCommand, and it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio623109_PlaylistManager() {
		super("Audio623109_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
	 * old it is; without this extra, onHandleIntent would apply 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio623109_PlaylistManager.class);
		i.putExtra(PLAYLIST_FILENAME_KEY, filename);
		i.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		return i;
	}

	/**
	 * Returns the playlist only when loading succeeded and the file is fresh enough; otherwise it
	 * returns null, and the status it set tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age compares the file's saved timestamp with the
				// start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// With a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the list
					// is STALE and is not read; a timestamp in the future also counts as stale.
					if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(list);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	/**
	 * Reads the value written by setStatus, so any context can call it. A missing key gives
	 * UNKNOWN, and valueOf throws IllegalArgumentException if the stored name is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			statusValue = PlaylistStatus.valueOf(statusName);
		}
		return statusValue;
	}

	public static String getActionPrefix() { return ACTION_PREFIX ;}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename skips the save and goes straight to
	 * ERROR_SAVING with an error broadcast, as an IOException does.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = true;

		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				errorSaving = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PLAYLIST_FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which failure happened, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		i.putExtra(PLAYLIST_STATUS_KEY, status.name());
		if (null != filename) {
			i.putExtra(PLAYLIST_FILENAME_KEY, filename);
		}
		if (null != playlistId) {
			i.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so callers need no reference to the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper cw) { return readStatus(cw).equals(PlaylistStatus.EXPANDING) ;}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING)) ;
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING)) ;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//only stop the loader if we're loading, not saving, and it says it's loading
		if ((!status.equals(PlaylistStatus.SAVING))
			&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// An expander that is still running or pending is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, handling one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
			// 24 * 60 * 60000 = 86,400,000 ms, one day, applies when the intent carries no max
			// age.
			long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, 24 * 60 * 60000L);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedList = loadPlaylist(filename, maxAge);
				// The loader and expander flags may have been set from onStartCommand while the
				// load was running.
				if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (loadedList != null) {
						broadcastPlaylistLoaded(filename, loadedList);
					} else {
						// The status at this point is STALE, NOT_FOUND or ERROR_LOADING, and the
						// broadcast carries it.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Intent broadcastIntent;
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each id defaults to 0 when absent. getStringArray throws Resources.NotFoundException
			// for an id that names no array, so callers must supply all four.
			int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
			String filename = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
			// Saving follows only when the flag is set and the filename is not empty.
			boolean saveAfterExpanding = (!"".equals(filename))
				&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander keeps the current playlist's id and title, and the lines
						// below copy its artist, image, album and genre.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.artist = playlist.artist;
							expander.imageUrl = playlist.imageUrl;
							expander.album = playlist.album;
							expander.genre = playlist.genre;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// A cancel can arrive while expand is running, so the expander is checked again here.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a receiver calling getCurrentPlaylist
						// gets the expanded list.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// The status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
			// broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME_KEY));

		} else if (ACTION_CANCEL.equals(action)) {

			// cancelling is handled in onStartCommand
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist list) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers reading getCurrentPlaylist see this list.
		currentPlaylist = list;
		broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
		broadcastIntent.putExtra(PLAYLIST_ID_KEY, list.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded.
		broadcastIntent.putExtra(PLAYLIST_STATUS_KEY, status.name());
		broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. super still queues the cancel intent, and onHandleIntent does nothing with
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stops the service once the worker has finished its current intent, because
				// IntentService interrupts no running work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
