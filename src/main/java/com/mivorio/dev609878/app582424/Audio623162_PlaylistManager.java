/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by action
 * intents, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in a private SharedPreferences file, so static helpers such as
 * readStatus can check progress from other components without a service instance. The loaded or
 * expanded playlist sits in a static field shared across jobs, so EXPAND and SAVE act on whatever
 * the last successful LOAD or EXPAND stored. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander instead of waiting in the queue behind
 * them.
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

public class Audio623162_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev609878.app582424.Audio623162.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extra keys use their own prefix, without the Audio623162 segment the action names carry, so
	 * senders and receivers must use these exact constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String PREFS_FILE = "com.mivorio.dev609878.app582424.Audio623162.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; it mirrors the last value persisted under PREF_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL on the main thread and read by the worker; the shown code never clears it, so
	 * it lasts for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The expander and loader of the current job, kept in fields so cancel and onDestroy can reach
	 * them while the worker is busy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Static so it survives between service instances, which stop once their queue drains; LOAD
	 * and EXPAND store into it and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist; 
	
	public Audio623162_PlaylistManager() {
		super("Audio623162_PlaylistManager");		
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 means any file age is accepted by loadPlaylist; a LOAD intent without this
	 * extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio623162_PlaylistManager.ACTION_LOAD, null, context, Audio623162_PlaylistManager.class);
		intent.putExtra(Audio623162_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio623162_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * young enough; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled but not failed load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return null;
		}
		
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long fileAge = now - loader.timestamp;
				
				// Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
				// fileAge is 3600000 and the file is FRESH; a timestamp later than now gives a
				// negative age, which counts as STALE whenever maxAgeMillis is positive.
				if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent stores it and
					// sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component; with no
	 * stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		
		// The same file persistStatus writes.
		SharedPreferences pl_prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if (pl_prefs != null && pl_prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			savedStatus = PlaylistStatus.valueOf(pl_prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return Audio623162_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio623162_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Replaces this.loader with one wrapping the playlist, so CANCEL during a save reaches it;
	 * success ends in SAVED plus a PLAYLIST_SAVED broadcast, and an IOException ends in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before persisting because broadcastError reads it, so each setStatus must
	 * come before the broadcast that reports it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously on the calling thread, so readStatus sees the new value as soon
	 * as setStatus returns.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences pl_prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
	
		if (pl_prefs != null) {
			SharedPreferences.Editor pl_prefs_editor = pl_prefs.edit();
		
			if (pl_prefs_editor != null) {
				pl_prefs_editor.putString(key, status.name());
				pl_prefs_editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlistId are added only when non-null.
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, which is the only way CANCEL reaches a
	 * job onHandleIntent is still running; the intent is still passed on to super and queued
	 * afterwards.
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
				stopSelf();
			}	
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader in SAVING is left alone so teardown does not cut off a save; a pending or running
	 * load or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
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
			// Without the extra the limit is 86400000 ms, one day.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// The load counts as cancelled if the service flag, the loader or a leftover expander
			// reports cancellation.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

				if (playlist != null) {
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Cancellation overrides whatever status loadPlaylist left, including FRESH.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works only on a playlist stored by an earlier LOAD or EXPAND; with none it
			// ends in ERROR_EXPANDING.
			final Playlist playlist = getLoadedPlaylist();
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} 
			final String playlistId = playlist.id;
			final String filename;
			final int playlistFilesResId;
			final int titlesResId;
			final int descriptionsResId;
			final int trackTypesResId;
			Playlist expandedPlaylist = null;
			
			// Callers must supply all four array IDs; 0 is not a valid resource ID and
			// getStringArray throws Resources.NotFoundException for it.
			playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check, so saving is then attempted and savePlaylist
			// ends it in ERROR_SAVING; an empty filename skips the save.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
					
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
					if (expander != null) {
						String[] playlistFiles = resources.getStringArray(playlistFilesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
								
						expander.artist = playlist.artist;
						expander.album = playlist.album;
						expander.imageUrl = playlist.imageUrl;
						expander.genre = playlist.genre;

						expandedPlaylist = expander.expand(playlistFiles, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation is checked before the result, so a cancelled expander reports
			// CANCELLED_EXPANDING even if it returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Storing the expanded playlist means a later SAVE writes it rather than the
					// unexpanded one.
					setLoadedPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs in the same job, so the status moves EXPANDED, SAVING, then SAVED
				// or ERROR_SAVING, after the EXPANDED broadcast has gone out.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}	
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again on valid input; on null playlist or filename it goes
			// straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist playlist = getLoadedPlaylist();
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}		
}
