/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. Each stage records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static query
 * methods can read progress without holding a service instance. A successful load or expand stores
 * its result in the static currentPlaylist, which a later EXPAND or SAVE intent then works on, so
 * load normally comes first. Cancel intents are caught in onStartCommand on the main thread and
 * flag the running loader or expander, which is why those fields are volatile.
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

public class Audio623159_PlaylistManager extends IntentService {
		
	/**
	 * Shared across service instances and callers through the static accessors; set before the
	 * loaded or expanded broadcast goes out, so receivers that call getCurrentPlaylist see the new
	 * value.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	
	/**
	 * File name of the SharedPreferences store that holds the last status as an enum name under
	 * PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623159.PlaylistManager";	
	private static final String PREF_STATUS = "STATUS";
	
	
	public static String getActionPrefix() {
		return "com.mivorio.dev609878.app582424.Audio623159" + ".PlaylistManager.";
	}
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";		
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
		
				
	public static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
		
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	public Audio623159_PlaylistManager() {
		super("Audio623159_PlaylistManager");
	}
	
		
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a playlist loaded through
	 * this intent is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audio623159_PlaylistManager.ACTION_LOAD, null, context, Audio623159_PlaylistManager.class);
		intent.putExtra(Audio623159_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio623159_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file, leaving the reason in status;
	 * only the FRESH path reads the playlist and notifies AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		Playlist playlist = null;
		
		try {
			// The clock is read before load so that the age ignores however long the load itself
			// takes.
			final long currentTimeMillis = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			final long timestamp = loader.timestamp;
			final long age = currentTimeMillis - timestamp;
			
			// A timestamp in the future gives a negative age and also counts as stale; e.g. with a
			// 24-hour limit of 86,400,000 ms, an age of 90,000,000 ms is STALE while 1,000 ms
			// passes.
			if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise the stored name is turned
	 * back into the enum.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs == null || !prefs.contains(PREF_STATUS))
			return status;
		
		return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));		
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * commit writes synchronously, so a status is on disk before the broadcast that follows it is
	 * sent.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Keeps the in-memory copy for onDestroy and broadcastError and the persisted copy for the
	 * static queries in step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Cancel loading and expanding on destroy, but not saving
		
		if (status != PlaylistStatus.SAVING) {
			// A loader that is saving is left alone so that a write in progress is not cut off;
			// the expander is cancelled in every case.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent a 24-hour limit applies; createLoadIntent always sets it to
			// 0 instead.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// Checked after loading because a cancel from onStartCommand can arrive while load
			// runs; a cancelled load broadcasts an error even if a playlist came back.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}			
			if (playlist != null) {
				// Found
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else {
				// Not loaded, so just broadcast that status
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left behind: STALE, NOT_FOUND
				// or ERROR_LOADING.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			// Expansion always starts from currentPlaylist, so a LOAD must have succeeded earlier
			// in the process.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;
			
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean shouldSaveAfterExpanding = false;
			
			playlist = currentPlaylist;
			
			if (playlist != null) {
				playlistId = playlist.id;
				// Each missing resource id defaults to 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check here, so saving is then attempted and
				// savePlaylist reports ERROR_SAVING.
				shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				// The expanded playlist is built from a new expander that copies folder, base URL,
				// type and suffix from the current one; playlist stays null if resources or the
				// expander are unavailable.
				Playlist original = playlist;
				playlist = null;
				
				if (res != null) {
					expander = new Playlist.PlaylistExpander(original.id, original.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
							
						expander.folder = original.folder;
						expander.baseUrl = original.baseUrl;
						expander.type = original.type;
						expander.suffix = original.suffix;						
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel wins over a successful build, so a playlist built just before the cancel is
			// discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Called before currentPlaylist is replaced below, so it receives the playlist
				// that was expanded from.
				AudioService.onPlaylistExpanded(currentPlaylist);
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				// Saving runs right after the broadcast, so receivers see EXPANDED and then SAVING
				// or SAVED.
				if (shouldSaveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = null;
			String filename = null;
			
			playlist = currentPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// savePlaylist rejects a null currentPlaylist or a missing filename with ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			
		}		
	}
	
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because the worker thread is busy with the
		// queued intent that is meant to be stopped.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Stopping the service leads to onDestroy, which cancels the loader again unless
				// the status is SAVING.
				stopSelf();
			}
		
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
		
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy and cancel act on this saving loader from now
		// on.
		loader = new Playlist.PlaylistLoader(playlist);			
		
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	
	private void broadcastSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);		
	}
	
	
	/**
	 * Carries the current status name, so a receiver can tell which stage failed or was cancelled;
	 * filename and id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		broadcastManager.sendBroadcast(i);		
	}
}
