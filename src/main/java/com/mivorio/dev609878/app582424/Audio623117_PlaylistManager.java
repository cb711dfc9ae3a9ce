/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every step goes
 * through setStatus, which keeps the current PlaylistStatus in a field and commits it to private
 * shared preferences, so other components can poll it through readStatus, isLoading, isSaving and
 * isExpanding. The result of a load or expand is held in the static loadedPlaylist, which later
 * expand and save requests read, so those requests only have something to work on after a
 * successful load or a call to setLoadedPlaylist. A cancel intent is acted on in onStartCommand
 * before it is queued, flagging the running loader or expander so the request in progress ends
 * with a cancelled status.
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

public class Audio623117_PlaylistManager extends IntentService {
	
	/**
	 * Shared-preferences file and key under which setStatus stores the status name, so readStatus
	 * can read it from any ContextWrapper of the app.
	 */
	private static final String PREF_FILENAME = "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";
	
	/**
	 * Request actions; onHandleIntent handles LOAD, EXPAND and SAVE, while CANCEL is acted on in
	 * onStartCommand.
	 */
	private static final String LOAD_ACTION = "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.action.CANCEL";
	
	/**
	 * Outcome actions sent through LocalBroadcastManager; ERROR covers failures and cancellations
	 * alike, with the status name in the STATUS_KEY extra.
	 */
	private static final String LOADED_ACTION = "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED_ACTION = "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED_ACTION = "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String SAVED_ACTION = "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Unlike the action strings, these keys lack the Audio623117 segment, so they do not start
	 * with getActionPrefix().
	 */
	private static final String FILENAME_KEY = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_KEY = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_KEY = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_KEY = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_KEY = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 86400000 ms is one day, used only when a load intent has no max-age extra; createLoadIntent
	 * always sets 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	
	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept in a field so onStartCommand and onDestroy on the main thread can mark it CANCELLED
	 * while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it is shared with static callers and outlives this service instance; replaced
	 * after a successful load or expand.
	 */
	private static Playlist loadedPlaylist = null;
	
	public Audio623117_PlaylistManager() {
		super(Audio623117_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Every action constant above starts with this string, so a receiver can match any of them by
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev609878.app582424.Audio623117.PlaylistManager.";
	}	
	
	/**
	 * Max age 0 makes loadPlaylist accept the saved file however old it is; the explicit component
	 * routes the intent to this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(LOAD_ACTION, null, context, Audio623117_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, filename);
		intent.putExtra(MAX_AGE_KEY, (long)0);
		return intent;
	}
	
	
	/**
	 * Returns UNKNOWN while the key has never been written, so callers see UNKNOWN before the
	 * first request.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_PREF_NAME)) {
    			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * EXPANDING counts here as well as in isLoading.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);		
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);		
		return (status == PlaylistStatus.EXPANDING);
	}	
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service context is only usable once onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader belongs to a save, which is left to finish; a load's
        // loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
        		if (loader.isPending() || loader.isRunning()) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}
        }
       	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }    
	
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Stored before any checks so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_KEY);
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_KEY, DEFAULT_MAX_AGE_MILLIS);
				// A missing or empty filename ends the request with ERROR_LOADING; broadcastError
				// adds the filename extra only when it is not null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that was read
					// before the cancel arrived is dropped as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null)&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent;
							loadedIntent = new Intent();
							loadedIntent.setAction(LOADED_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);		
							// Stored before sending so receivers can fetch it through
							// getLoadedPlaylist as soon as the loaded action arrives.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(FILENAME_KEY, filename);
							loadedIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent;
						notLoadedIntent = new Intent();
						notLoadedIntent.setAction(NOT_LOADED_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(STATUS_KEY, status.name());
						notLoadedIntent.putExtra(FILENAME_KEY, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} 
			} else if (EXPAND_ACTION.equals(action)) {
				// While EXPANDING is stored, both isLoading and isSaving report true.
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setLoadedPlaylist cannot change which
				// playlist this request expands.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
        			final String playlistId = playlist.id; // save for later in case playlist expansion is cancelled.
					// Each id names a string-array resource; the four arrays go to expand in this
					// order.
					int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0); 
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					final String filename = intent.getStringExtra(FILENAME_KEY);
					// A null filename passes this test, so with the flag set savePlaylist runs and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false));
					final Playlist expandedPlaylist;
					// A cancel that arrived before expanding starts ends the request here, before
					// an expander is created.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the loaded playlist's id, title and the metadata
							// copied below; the tracks come from the resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								// Runs on the worker thread; a cancel meanwhile calls
								// expander.cancel from onStartCommand, which the check below
								// detects.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;	
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Cancellation wins over a built result and reports the id saved before
					// expanding.
					if ( (expander != null) && (expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {						
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion, since loadedPlaylist
						// is only replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent expandedIntent;
							expandedIntent = new Intent();
							expandedIntent.setAction(EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);		
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// Runs in the same request, so the status moves from EXPANDED to
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}							
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				// With no loaded playlist or an empty filename, savePlaylist replaces this with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_KEY);
				savePlaylist(loadedPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelled actions should be handled in onStartCommand.  If it comes here, it did not get handled.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would only see the cancel
			// after the running request finishes.
			if (CANCEL_ACTION.equals(action)) {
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
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Returns null if the saved file is older than maxAgeMillis (only checked when maxAgeMillis > 0).
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();
		// Published before load starts so a cancel during the load can reach it.
		loader = playlistLoader;
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time the load takes does not add to the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);	
				// On cancel this returns null and leaves status as LOADING; on loader error it
				// returns null with ERROR_LOADING.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					// Example: max age 86400000 and a file saved 90000000 ms before
					// currentTimeMillis gives STALE and null; a timestamp later than
					// currentTimeMillis gives a negative age, also STALE.
					long ageMillis = currentTimeMillis - playlistLoader.timestamp;
					if ( (maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a file within the age limit is read; FRESH is stored before
						// AudioService is notified.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Lets static callers supply the playlist that later expand and save requests use, without a
	 * load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * On success the status becomes SAVED and a saved broadcast follows; a null playlist, a null
	 * or empty filename or an IOException from save all end in ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveSuccess = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
				try {
					// Replaces the field so onDestroy can see it while status is SAVING.
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader != null) {
						loader.save(this, filename);
						saveSuccess = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} 			
		} 
		if (!saveSuccess) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	/**
	 * Field and preferences are updated together so the broadcasts and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_PREF_NAME, status);
	}
	
	private void writeStatus(String prefName, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(prefName, status.name());
    			// commit writes synchronously on the worker thread, so readStatus elsewhere sees
    			// the new value once this returns.
    			editor.commit();
    		}
    	}		
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(SAVED_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(savedIntent);
		
	}	

	/**
	 * The filename and id extras are added only when not null, so receivers must check for each.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_KEY, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
		
	}	

}
