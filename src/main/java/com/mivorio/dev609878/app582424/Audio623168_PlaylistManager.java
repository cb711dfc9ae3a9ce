/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the action string of each incoming Intent. Each request moves a status through
 * setStatus, which keeps it in a field and also in a private preferences file, so other components
 * can query it through readStatus and the is* helpers without a service instance. Results go out
 * as local broadcasts carrying a filename, a playlist id or a status name. The static
 * currentPlaylist is shared with other code: loading or expanding replaces it, and expand and save
 * read it. A CANCEL intent is handled on the main thread in onStartCommand and flags the loader or
 * expander that is running.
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

public class Audio623168_PlaylistManager extends IntentService {
	
	/**
	 * Matches the start of the action and broadcast strings used in this class.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.";
	}

	/**
	 * Builds an explicit LOAD intent for this service. Because the max age is set explicitly, the
	 * one-day default read in onHandleIntent never applies to intents made here.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.action.LOAD", null,
				context, Audio623168_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 accepts a saved playlist of any age
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Last value passed to setStatus. It is volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reads the preferences copy rather than the field, so it works from any component. It returns
	 * UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too, so a stored EXPANDING makes isLoading, isExpanding and
	 * isSavingOrExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so it outlives a single service instance. It is replaced by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist, and read by the EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
		
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Keep the loader and expander of the current request so that onStartCommand and onDestroy can
     * cancel them from the main thread. savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once set by CANCEL, it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;

	@Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction(); 
    		if ("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * A loader is left alone while the status is SAVING, so a save that is writing can finish. A
	 * running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	public Audio623168_PlaylistManager() {
		super("Audio623168_PlaylistManager");
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time, in arrival order.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A missing or empty filename gives ERROR_LOADING and an error broadcast without
				// any load attempt.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result. A set flag, a loader reporting
					// isCancelled, or a cancelled expander all give CANCELLED_LOADING, even if a
					// playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// loadPlaylist has already set the reason, such as STALE or NOT_FOUND, and
						// broadcastNotLoaded sends it as the STATUS extra.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a later change to currentPlaylist cannot swap the
				// playlist during expansion.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// Each resource id defaults to 0 when its extra is absent, and expandPlaylist
					// passes it straight to getStringArray.
					int filesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveToFilename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
					// Only the empty string is excluded. A missing filename (null) with the flag
					// set passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveToFilename)
							&& intent.getBooleanExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					// A cancel that came before expanding was already reported by expandPlaylist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
						return;
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// AudioService receives the playlist as it was before expansion. The
						// broadcast sends the expanded one, which becomes currentPlaylist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						broadcastExpanded(expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveToFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds now. savePlaylist sets SAVING again and
				// ends in SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
	        	Playlist playlistToSave = currentPlaylist;
	        	String saveToFilename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
	        	savePlaylist(playlistToSave, saveToFilename);
			} else if ("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the saved copy
	 * is young enough. It sets FRESH or STALE itself. A cancel leaves the status at LOADING for
	 * onHandleIntent to change. For example, with maxAge 86400000 and a file saved 90000000 ms
	 * ago, the age exceeds maxAge, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					loadedPlaylist = null;
					if (!loader.isCancelled())
						errorStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					long age = now - loader.timestamp;
					// A timestamp later than now gives a negative age, which is treated as stale
					// unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						loadedPlaylist = loader.readPlaylist(Audio623168_PlaylistManager.this);
		            	setStatus(PlaylistStatus.FRESH);
		            	AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						loadedPlaylist = null;
		            	setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				loadedPlaylist = null;
	        	errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadedPlaylist = null;
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Error statuses are applied in one place after the try. FRESH and STALE were already
			// set inside it.
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		return loadedPlaylist;
	}
	
	/**
	 * When a cancel arrived before the work starts, this sets CANCELLED_EXPANDING and broadcasts
	 * it, then returns null. onHandleIntent checks that status so it does not report the cancel
	 * twice. Otherwise it copies artist, image, album and genre onto the expander, then builds
	 * from the four resource arrays.
	 */
	private Playlist expandPlaylist(Playlist playlistToExpand, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistToExpand.id);
		} else if (playlistToExpand != null) {
			Resources res = getResources();
			if (res != null) {
				expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
				if (expander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					expander.artist = playlistToExpand.artist;
					expander.imageUrl = playlistToExpand.imageUrl;
					expander.album = playlistToExpand.album;
					expander.genre = playlistToExpand.genre;
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}
	
	/**
	 * save becomes true only when both the playlist and the filename are usable. An IOException
	 * turns it back to false, so the invalid-argument path and the failed-write path share the
	 * same ERROR_SAVING broadcast. The loader made here wraps the playlist, and because the status
	 * is SAVING, onDestroy will not cancel it.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean save = false;
    	if (playlistToSave != null && filename != null && !"".equals(filename)) {
    		save = true;
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlistToSave);
        	if (loader != null) {
        		try {
					loader.save(Audio623168_PlaylistManager.this, filename);
		        	setStatus(PlaylistStatus.SAVED);
		        	broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				save = false;
			}
        	}
    	}
    	if (!save) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
	}
			
	/**
	 * The field is updated first, then the preferences copy. commit writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatusPref("STATUS", value);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}
	
    /**
     * currentPlaylist is updated before sending so that receivers calling getCurrentPlaylist get
     * this playlist. LocalBroadcastManager delivers only within this process.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
        	Intent intent = new Intent();
	    	intent.setAction("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	currentPlaylist = playlist;
	    	intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
	    	intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
        	Intent intent = new Intent();
	    	intent.setAction("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	currentPlaylist = playlist;
	    	intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastNotLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status at send time, such as STALE or NOT_FOUND.
    	intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
    	intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The STATUS extra is always sent. The filename and playlist id are added only when they are
     * not null, so a receiver must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev609878.app582424.Audio623168.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
    		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
    		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
    }
    
}
