/*
 * Runs playlist load, save and expand requests one at a time on a background worker, chosen by the
 * action string of each intent, and reports each outcome as a local broadcast. A static current
 * playlist links the steps: a successful load or expand replaces it, and save and expand both read
 * it, so a load must come before either. Each step records its progress as a status that is kept
 * in a field and also written to private shared preferences, where the static query methods read
 * it without a service instance. Cancel requests skip the queue in onStartCommand and flag the
 * running loader or expander.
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

public class Audio623136_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, and the preferences file name is
	 * built from it.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_BASE = "com.mivorio.dev609878.app582424.Audio623136.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_EXTRA_BASE = "com.mivorio.dev609878.app582424.PlaylistManager.";

	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_BASE + "action.CANCEL";
    
    private static final String EXTRA_PARAM_FILENAME = PLAYLIST_MANAGER_EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_STATUS = PLAYLIST_MANAGER_EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_BASE + "extra.PLAYLIST_ID";
    
    /**
     * One day, 24 × 60 × 60 × 1000 ms, used only when a LOAD intent has no max-age extra at all.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.ERROR";
	
	/**
	 * Created in onCreate; every broadcast method uses it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Callers can use this prefix to match every action and broadcast name declared here.
     */
    public static String getActionPrefix() {
    	return PLAYLIST_MANAGER_ACTION_BASE;
    }
    
	/**
	 * Drops the trailing dot from the action prefix, so the preferences file takes the prefix's
	 * name without its final dot.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = PLAYLIST_MANAGER_ACTION_BASE.substring(0,
			PLAYLIST_MANAGER_ACTION_BASE.length() - 1);
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * Holds the value last passed to setStatus; broadcastError and broadcastPlaylistNotLoaded copy
	 * its name into their intents, so the status must be set before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single instance: IntentService stops itself when its queue empties,
     * and the instance started for the next request still sees this playlist.
     */
    private static Playlist sharedPlaylist = null;
    
    // This will be set if we're actually loading or expanding
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // This will be set if we've been asked to cancel the current action
	private volatile boolean cancelled;

    public Audio623136_PlaylistManager() {
        super("Audio623136_PlaylistManager");
    }
    
    // Builds a LOAD intent for the given file, with no maximum playlist age.
    static Intent buildLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio623136_PlaylistManager.class);
    	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    	// A value of 0 makes loadPlaylist skip the age check, whereas a missing extra gets the
    	// one-day default in onHandleIntent.
    	intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0l); 
    	return intent;
    }
    
    // This method takes a Playlist and saves it to a file, specified by
    // filename, so that it can be loaded later.
    private void savePlaylist(Playlist p, String filename) {
        // Rejects null or empty input before any loader is made, reporting ERROR_SAVING with the
        // filename, which may be null, and no playlist ID.
        if(p == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
        
      	setStatus(PlaylistStatus.SAVING);
      	// Storing the loader in the field lets onStartCommand and onDestroy reach it while it
      	// writes; onDestroy leaves it running while the status is SAVING.
      	loader = new Playlist.PlaylistLoader(p);
      	if(loader == null) {
  			return;
  		}
        
        try {
			// A successful save returns early, so the error report below runs only after an
			// IOException.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(filename);
	    	return;
        } catch (IOException e) {
			e.printStackTrace();
		}
        
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    // This method loads a playlist from a specified file.  If the age of the
    // file is greater than a specified value, then the contents will not be
    // loaded.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	loader = new Playlist.PlaylistLoader();
    	if(loader == null) {
			return null;
		}
    	long timeNow = System.currentTimeMillis();

		try {
			loader.load(this, filename);
    		// If the header read was cancelled, this returns null and leaves the status unchanged.
    		// If it failed, this returns null with the status ERROR_LOADING.
    		if(!(loader.isCancelled() || loader.hasFailed())) {
    			long ageMillisecs = timeNow - loader.timestamp;
        		// Example: with a limit of 86400000 and a timestamp 90000000 ms before timeNow,
        		// the age is 90000000, above the limit, so the status becomes STALE and no tracks
        		// are read. A timestamp later than timeNow gives a negative age, which is also
        		// stale; a limit of 0 or less skips both tests.
        		if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
        		// Tracks are read only after the header passes the age test.
        		Playlist p = loader.readPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
    			// AudioService hears of the playlist before onHandleIntent broadcasts it and makes
    			// it the current playlist.
    			AudioService.onPlaylistLoaded(p);
        		return p;
    		} else if (loader.hasFailed()) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		} catch (FileNotFoundException e) {
			// A missing file gets NOT_FOUND rather than an error status; onHandleIntent then sends
			// PLAYLIST_NOT_LOADED carrying it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// A loader that is reading or writing is marked cancelled, except while the status is
		// SAVING, when it is left to finish.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whether it is running or still pending.
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// This method expands the current playlist (which must have already been
	// loaded) with the track arrays named in the intent, broadcasts the
	// expanded playlist and saves it if asked to.
	private void expandPlaylist(Intent intent) {
    	setStatus(PlaylistStatus.EXPANDING);

        // Works on the static current playlist, so a LOAD or an earlier EXPAND must have set it;
        // otherwise ERROR_EXPANDING is broadcast with neither filename nor ID.
        Playlist p = sharedPlaylist;
    	if(p == null) {
    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    		broadcastError(null, null);
    		return;
    	}
		
		// Each of the four IDs must name a string array resource; a missing extra gives 0.
		final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
		String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
		// A null filename passes the empty-string test, so savePlaylist later rejects it with
		// ERROR_SAVING.
		boolean saveAfterExpanding = 
			!"".equals(filename) 
			&& intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
		
		Playlist result = null;
		
    	// A cancel that came before expansion began stops here, before any resource is read.
    	if(cancelled) {
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, p.id);
    		return;
    	} else {
	        if(p == null) {
	        	result = null;
	        } else {
	        	Resources res = getResources();
	        	if(res == null) {
	        		result = null;
	        	} else {
	                // Assigned to the field before expanding, so onStartCommand can cancel it
	                // while it runs.
	                expander = new Playlist.PlaylistExpander(p.id, p.title);
	                if(expander == null) {
	        			result = null;
	                } else {
		        		String[] files = res.getStringArray(filesResId);
		        		String[] titles = res.getStringArray(titlesResId);
		        		String[] descriptions = res.getStringArray(descriptionsResId);
		        		String[] trackTypes = res.getStringArray(trackTypesResId);
		        		// Copies the title and playback settings from the current playlist so the
		        		// expanded playlist keeps them.
		        		expander.title = p.title;
		        		expander.repeatMode = p.repeatMode;
		        		expander.endAction = p.endAction;
		        		expander.continuous = p.continuous;
		        		result = expander.expand(files, titles, descriptions, trackTypes)
		        			.build();
	                }
	        	}
	        }
    	}
        
        // Cancellation is tested before the result, so a result built after a cancel is dropped
        // and reported as CANCELLED_EXPANDING.
        if(expander != null && expander.isCancelled()) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, p.id);
        } else if(result != null) {
        	setStatus(PlaylistStatus.EXPANDED);
        	AudioService.onPlaylistExpanded(p);
        	// broadcastPlaylistExpanded also makes the result the current playlist, replacing p.
        	broadcastPlaylistExpanded(result);
        	if(saveAfterExpanding) savePlaylist(result, filename);
        } else {
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	broadcastError(null, p.id);
        }
    }

    @Override
	protected void onHandleIntent(Intent intent) {
    	// Runs on the IntentService worker thread, one intent at a time, in the order the intents
    	// were started.
    	if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            } else if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS); 
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				
				// Tested after the load returns, so a cancel at any point during it replaces the
				// status loadPlaylist set with CANCELLED_LOADING.
				if(cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result covers STALE, NOT_FOUND and ERROR_LOADING; the not-loaded
				// broadcast carries the status so receivers can tell them apart.
				if(p == null) {
					broadcastPlaylistNotLoaded(filename);
				} else {
			    	broadcastPlaylistLoaded(filename, p);
				}
            } else if (ACTION_EXPAND.equals(action)) {
        		expandPlaylist(intent);
            }
        }
	}
    
    // Sets the playlist that the service works on.
    static void setCurrentPlaylist(Playlist p) {
    	sharedPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
    	return sharedPlaylist;
    }
    
    /**
     * Reads from shared preferences rather than a field, so it works from any component and after
     * the service has stopped; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	String statusString;
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    	if(settings != null && settings.contains(SHARED_PREF_STATUS)) {
    		statusString = settings.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	return status;
    }
    
    /**
     * Each change goes to both the field and preferences; commit writes before returning.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SHARED_PREF_STATUS, newStatus);
    }
    
    private void saveStatus(String prefName, PlaylistStatus newValue) {
    	SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    	if(settings == null) return;
    	SharedPreferences.Editor editor = settings.edit();
    	if(editor == null) return;
		editor.putString(prefName, newValue.name());
		editor.commit();
    }
    
	/**
	 * This and the two checks below test only the latest stored status, so they turn false as soon
	 * as a final status such as FRESH or EXPANDED is written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
    
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
    
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
    
    /**
     * Besides announcing the load, this makes p the current playlist that SAVE and EXPAND use;
     * only the filename and ID travel in the intent, so receivers fetch the playlist through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist p) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	sharedPlaylist = p;
    	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    	intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, p.id);
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_PARAM_STATUS, status.name());
    	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist p) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	sharedPlaylist = p;
    	intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, p.id);
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status name is always included; the filename and ID only when non-null, so receivers
     * must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_PARAM_STATUS, status.name());
    	if(filename != null) intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    	if(playlistId != null) intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running request; the CANCEL intent is still queued and does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation of the
			// loader and expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
