/*
 * Runs playlist jobs on an IntentService worker thread: loading from a file with an age check,
 * expanding a playlist from four string-array resources, and saving. onHandleIntent picks the job
 * from the intent action and reports each outcome through a local broadcast. Each step also writes
 * a status to shared preferences, so other components can poll it through the static helpers
 * without binding. The static currentPlaylist is shared across the process: a successful load or
 * expand replaces it, and expand and save read it. Cancel intents are caught in onStartCommand on
 * the main thread, so they can reach a loader or expander that is still running.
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

public class Audio623111_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value given to setStatus; the broadcast helpers copy it into EXTRA_STATUS.
	 * It is volatile because the worker thread writes it and onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader was created last, for a load or a save, so onStartCommand and
	 * onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by setCurrentPlaylist, sendPlaylistLoaded and sendPlaylistExpanded; read when
	 * expanding and saving.
	 */
	private static Playlist currentPlaylist;

	public Audio623111_PlaylistManager() {
		super("Audio623111_PlaylistManager");
	}

	public static String getActionPrefix() { return "com.mivorio.dev609878.app582424.Audio623111.PlaylistManager."; }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

	/**
	 * These helpers read the persisted status, not the instance field, so they give the last
	 * written value even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running job. The cancel intent is still queued afterwards,
		// and onHandleIntent ignores it.
		if (intent != null && Audio623111_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio623111_PlaylistManager.ACTION_LOAD, null, context, Audio623111_PlaylistManager.class);
		intent.putExtra(Audio623111_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so an explicit load
		// accepts the file however old it is.
		intent.putExtra(Audio623111_PlaylistManager.EXTRA_MAX_AGE, 0l);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit is 24 × 3600 × 1000 = 86,400,000 ms, one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24l * 3600l * 1000l);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendLoadError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked after the load returns and overrides any playlist that was
			// read. A null result without cancellation means stale, not found or failed;
			// sendLoadRequired carries which one in its status extra.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendLoadError(filename, null);
			} else if (playlist != null) {
				sendPlaylistLoaded(playlist, filename);
			} else {
				sendLoadRequired(filename);
			}

			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// The reference is captured once so the job keeps expanding this playlist if
			// currentPlaylist is replaced meanwhile; its id is kept for error broadcasts.
			final Playlist original = currentPlaylist;
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendLoadError(null, null);
				return;
			}
			final String playlistId = original.id;

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, which passes the empty-string test; savePlaylist then
			// reports ERROR_SAVING instead of writing.
			boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendLoadError(null, original.id);
				return;
			} else {
				// Any resource ID missing from the intent arrives as 0 and is passed on unchanged
				// to getStringArray.
				playlist = expandPlaylistWithResources(
						original,
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)
						);
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendLoadError(null, playlistId);
			} else if (playlist != null) {
				// The status is set before the broadcast so receivers see EXPANDED.
				// sendPlaylistExpanded replaces currentPlaylist, and a requested save runs last,
				// moving the status on to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(original);
				sendPlaylistExpanded(playlist);
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendLoadError(null, playlistId);
			}
			return;
		} 
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; if it is null, the result is
			// ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets a cancel reach this save, but onDestroy skips loaders while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException e) {
				// On failure the status becomes ERROR_SAVING, and the error broadcast carries the
				// filename.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendLoadError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendLoadError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet. A stored name that no longer matches an
	 * enum constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void writeStatus(String key, PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev609878.app582424.Audio623111.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus that runs
				// after this returns sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Every broadcast helper reads the field set here, so setStatus must run before the matching
	 * send.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void sendLoadRequired(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendLoadError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is replaced before the broadcast goes out, so receivers can fetch
			// the playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so destroying the service does not cut off a
		// write.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		// This local only records the outcome; the persisted status changes only through
		// setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Age is measured from just before loading. With the default one-day limit, a file
				// last modified 25 hours earlier gives an age above 86,400,000 ms and is reported
				// STALE. A timestamp in the future gives a negative age and is also stale.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long age = startTime - lastModified;
					if (maxAge > 0l && (age < 0l || age > maxAge)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
						return null;
					}

					playlist = loader.readPlaylist(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);

					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}

		return playlist;
	}

	protected Playlist expandPlaylistWithResources(Playlist playlist, final int filesResId, 
			final int titlesResId, final int descriptionsResId, final int trackTypesResId
			) {
		Resources r = getResources();
		if (r == null) {
			return null;
		} else if (playlist == null) {
			return null;
		}

		// Kept in a field so onStartCommand and onDestroy can cancel the expansion.
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		if (expander == null) {
			return null;
		}

		// Each array's entries become the new playlist's track files, titles, descriptions and
		// types.
		final String[] files = r.getStringArray(filesResId);
		final String[] titles = r.getStringArray(titlesResId);
		final String[] descriptions = r.getStringArray(descriptionsResId);
		final String[] trackTypes = r.getStringArray(trackTypesResId);

		// The playlist's metadata is carried over from the original; only the tracks come from the
		// arrays.
		expander.description = playlist.description;
		expander.artist = playlist.artist;
		expander.album = playlist.album;
		expander.imageUrl = playlist.imageUrl;

		return expander.expand(files, titles, descriptions, trackTypes).build();
	}

	/**
	 * Request actions and broadcast actions both start with the action prefix, with broadcasts
	 * under an extra "broadcast." segment. The extras use a separate base string.
	 */
	static final String ACTION_BASE = getActionPrefix();
	static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	static final String EXTRA_BASE = "com.mivorio.dev609878.app582424.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
	static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	static final String ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";
}
