/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: load reads a file through Playlist.PlaylistLoader and checks its age, expand builds a
 * new playlist from four string-array resources through Playlist.PlaylistExpander, and save writes
 * the current playlist to a file. Each status change goes through setStatus, which keeps it in a
 * volatile field and also commits it to shared preferences, so static helpers such as readStatus
 * and isExpanding can query it without an instance. A cancel request is caught in onStartCommand
 * on the main thread, which flags the running loader and expander before the intent is queued. The
 * last loaded or expanded playlist is held in a static field that every instance shares.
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

public class Audio623121_PlaylistManager extends IntentService {

	private final static String KEY_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.";
	private final static String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager";
	private final static String ACTION_PREFIX = "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.action.";
	private final static String BROADCAST_PREFIX = "com.mivorio.dev609878.app582424.Audio623121.PlaylistManager.broadcast.";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, or 24 hours; used only when a load intent carries no
	 * max-age extra.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	private final static String KEY_STATUS = "STATUS";
	
	/**
	 * Package-visible so callers can build intents and read broadcast extras with the same keys.
	 */
	final static String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
	final static String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";
	final static String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static so it outlives the service, which stops once its queue is empty; written by
	 * broadcastLoaded and broadcastExpanded and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set on the main thread by a cancel request and checked by the worker after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	
	public Audio623121_PlaylistManager() {
		super("Audio623121_PlaylistManager");
	}

	/**
	 * Creates intent to load a given file, without any age limit
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String fileName){
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Audio623121_PlaylistManager.class);
		intent.putExtra(Audio623121_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check, because loadPlaylist only compares ages when the
		// limit is above zero.
		intent.putExtra(
				Audio623121_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Loads a playlist stored in a given file. If the file doesn't exist or cannot be loaded
	 * its status is set to NOT_FOUND or ERROR_LOADING.
	 * @return Playlist or null if not loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs){
		// Returns null when the loader is cancelled or failed. A cancel leaves the status as it
		// was, which is LOADING when called from onHandleIntent; a failure sets ERROR_LOADING.
		Playlist playlist = null;

		// Kept in a field rather than a local so a cancel or onDestroy can reach the loader while
		// it is reading.
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null){

			try {
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a limit of 86,400,000 and a stored timestamp 90,000,000 ms
					// before now, age exceeds the limit, so the status becomes STALE and null is
					// returned without reading the playlist; a timestamp later than now gives a
					// negative age and is stale too.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						
						// The playlist is older than requested
						setStatus(PlaylistStatus.STALE);
						
					} else {
						
						// Read only once the age check passes; the audio service is told before
						// the caller broadcasts.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Gets the status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusStr = prefs.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			
			// The stored string always comes from name() in storeStatus, so valueOf turns it back
			// into the same constant; any other string would make valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}
	
	/**
	 * Gets the prefix of the action and broadcast names of the playlist manager.
	 */
	public static String getKeyPrefix(){
		// PREFS_NAME plus a dot is the start of both ACTION_PREFIX and BROADCAST_PREFIX, so
		// callers can match every action and broadcast name by this prefix.
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		Audio623121_PlaylistManager.currentPlaylist = playlist;
	}

	
	private void savePlaylist(Playlist playlist, String fileName){
		// A null playlist or a null or empty file name skips the save and falls through to
		// ERROR_SAVING.
		if(playlist != null && fileName != null && !"".equals(fileName)){
			setStatus(PlaylistStatus.SAVING);
		
			// Replaces the field so a cancel request targets this save; onDestroy leaves it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
		
			if(loader == null){
				return;
			}
			try {
				
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				// Returning here skips the error report at the end, which is reached only on
				// invalid input or an IOException.
				return;
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Sets the status of the playlist manager
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		// The field serves this instance's broadcasts; the stored copy serves the static helpers.
		storeStatus(KEY_STATUS, status);
	}
	
	/**
	 * Broadcasts the event that a playlist has successfully been saved
	 */
	private void broadcastSaved(String fileName){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// broadcaster is set in onCreate, so every broadcast method relies on onCreate having run.
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stores given status of playlist management in shared preferences of application
	 */
	private void storeStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is in the preferences by the time
				// setStatus returns.
				edit.commit();
			}
		}

	}
	

	/**
	 * Broadcasts a simple error message with current status
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio623121_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the status before calling this.
		intent.putExtra(Audio623121_PlaylistManager.EXTRA_STATUS, status.name());
		
		if(fileName != null){
			intent.putExtra(Audio623121_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if(playlistId != null){
			intent.putExtra(
					Audio623121_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context){
		boolean expanding = false;
		
		// Reads the stored status rather than the field, so it works from any component without a
		// service instance.
		PlaylistStatus status = readStatus(context);
		expanding = status == PlaylistStatus.EXPANDING;
		
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		boolean active = false;
		
		PlaylistStatus status = readStatus(context);
		active = status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
		
		return active;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		boolean active = false;
		
		PlaylistStatus status = readStatus(context);
		active = status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
		
		return active;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Local broadcasts reach only receivers registered in this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isReading() || loader.isWriting())){
			// Cancel the loader, except when currently saving
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Only a pending or running expander is cancelled; a finished one is left as it is.
		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null){
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				// Set first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String file = intent.getStringExtra(
						EXTRA_FILENAME);

				// A missing extra falls back to the 24-hour default; intents from createLoadIntent
				// always carry 0.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				
				if (file == null || "".equals(file)) {
					
					// By definition, empty file name is considered as an error
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(file, null);
					
				} else {
					
					Playlist playlist = loadPlaylist(file, maxAgeMillisecs);

					
					// A cancel counts whether it arrived as the flag, as the loader's CANCELLED
					// state, or through the expander.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(file, null);
						
					} else {

						if(playlist != null){
							
							broadcastLoaded(playlist, file);
						} else {
							
							// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastNotLoaded(file);
						}
					}
				}
				
			} else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist left by an earlier load or expansion in this
				// process.
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				
				String playlistId = null;

				if(playlist != null){

					playlistId = playlist.id;

					// Each id must name an existing string-array resource, since
					// Resources.getStringArray throws Resources.NotFoundException for an unknown
					// id.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileName = intent.getStringExtra(
							EXTRA_FILENAME);

					// An empty name turns off the save; a null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(fileName) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before expansion began returns here without touching
					// resources.
					if(cancelled){
						expandedPlaylist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						return;
						
					} else if(playlist != null){
						
						Resources res = getResources();
						
						if(res != null){
							
							// Stored in a field so onStartCommand can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							
							if(expander != null){
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								// Only the tracks come from resources; the remaining metadata is
								// copied from the current playlist.
								expander.description = playlist.description; 
								expander.author = playlist.author; 
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								
								expandedPlaylist = expander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}

						
					}
					
					// Checked after expand returns, so a cancel that arrived mid-expansion is
					// reported as CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						// The process was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
						
					} else {
						
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlist);
							
							// broadcastExpanded also makes the expanded playlist current, so a
							// later save action writes it.
							broadcastExpanded(expandedPlaylist);
							
							if(saveAfter){
								// The status then moves on to SAVING and ends as SAVED or
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, fileName);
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
				
			} else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				
				String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				
				// If nothing was loaded or expanded in this process the current playlist is null
				// and the save reports ERROR_SAVING.
				savePlaylist(playlist, fileName);
				
			} else if(ACTION_CANCEL.equals(action)){
				// No operation
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null){
			// Handled here on the main thread because onHandleIntent would only see the cancel
			// after the queued work ahead of it has finished.
			if(ACTION_CANCEL.equals(intent.getAction())){
				cancelled = true;
				
				// Cancels running tasks
				
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null){
					expander.cancel();
				}
				
				// Stopping triggers onDestroy, which cancels any loader or expander still busy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Broadcasts data of loaded playlist
	 */
	private void broadcastLoaded(Playlist playlist, String fileName) {
		if(playlist != null){
			Intent intent = new Intent();
			intent.setAction(Audio623121_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			intent.putExtra(Audio623121_PlaylistManager.EXTRA_FILENAME, fileName);
			intent.putExtra(Audio623121_PlaylistManager.EXTRA_PLAYLIST_ID, 
					playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts that no playlist was loaded from the given file, with current status
	 */
	private void broadcastNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(Audio623121_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, e.g. STALE or NOT_FOUND.
		intent.putExtra(Audio623121_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio623121_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts data of expanded playlist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if(playlist != null){
			Intent intent = new Intent();
			intent.setAction(Audio623121_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the loaded playlist, so later expand and save actions use the expanded one.
			currentPlaylist = playlist;

			intent.putExtra(Audio623121_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

}
