/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the volatile loader and expander that the worker
 * is using, while onHandleIntent dispatches the queued actions to loadPlaylist and savePlaylist.
 * Every status change goes through setStatus, which keeps it both in a field and in shared
 * preferences so other components can poll it through readStatus and its helpers. The latest
 * loaded or expanded playlist is held in a static field, and expand and save read from it, so they
 * need a prior load or setCurrentPlaylist.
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

// A service that processes playlist actions in a separate thread.
// This includes several things:
// - loading a playlist from a file,
// - expanding a playlist from resources,
// - saving a playlist to a file.

// Broadcast messages that can be sent by this service
// PLAYLIST_LOADED - sent when the playlist is loaded AND THE EXTRAS CONTAIN AN ENTRY WITH KEY = PLAYLIST_ID
// PLAYLIST_NOT_LOADED - sent when the playlist could not load
// PLAYLIST_EXPANDED - sent when the playlist is loaded AND THE EXTRAS CONTAIN AN ENTRY WITH KEY = PLAYLIST_ID
// PLAYLIST_SAVED - sent when the playlist is saved
// ERROR - sent if an error occurred
//          - extras will include an entry with key STATUS that says what PlaylistStatus value was reached
//          - extras may include an entry with key FILENAME pointing to the filename used for the operation
//          - extras may include an entry with key PLAYLIST_ID referencing the playlist ID related to the operation

// Actions that this service can be instructed to perform
// LOAD - Load a playlist
// EXPAND - Expand a playlist
// SAVE - Save a playlist
// CANCEL - Cancel any action in progress

// To determine the current status of the service, check the PlaylistStatus stored
// in shared preferences (referenced in the PREFS_NAME) or receive broadcasts.

public class Audio623141_PlaylistManager extends IntentService
{
    //############################################## Properties
    
    private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623141.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623141.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623141.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623141.PlaylistManager.action.CANCEL";
    
    /**
     * Name of the shared preferences file that holds the status; saveStatus and readStatus must
     * both use it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623141.PlaylistManager";

    /**
     * Key under which the status enum's name() string is stored.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.extra.";

    private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Maximum file age in milliseconds; loadPlaylist skips the staleness check when this is zero
     * or negative.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name() as a string, both in error broadcasts and in the not-loaded
     * broadcast.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read only when the filename extra is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String BROADCAST_PREFIX = "com.mivorio.dev609878.app582424.Audio623141.PlaylistManager.broadcast.";
    
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Static, so the playlist survives after the service stops itself once its queue is empty, and
     * getCurrentPlaylist can read it with no service running.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread; volatile makes
     * that write visible to the worker.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced for each load or save and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

    //############################################## Initialisation
    
    public Audio623141_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Audio623141_PlaylistManager");
    }
    
    //############################################## Lifecycle
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained before any intent is handled, because every broadcast sent by this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If this service is being destroyed while not saving, cancel anything still in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
		    // loadPlaylist checks this state through isCancelled once load returns.
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
		    expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    boolean shouldClose = false;
		
		if (intent != null) {
    		final String action = intent.getAction();
		    // This runs before the intent is queued, so a cancel reaches a task that is already
		    // running on the worker.
		    if (ACTION_CANCEL.equals(action)) {
                // If the intent is to cancel, set the flag and stopSelf immediately,
		        // don't wait for the queue to get through to this.
		        cancelled = true;
		        
		        // Either worker may still be null if no operation of that kind has started.
		        if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
		        if (expander != null) {
		            expander.cancel();
		        }
		        
		        shouldClose = true;
		    }
		}
		
		if (shouldClose) {
    		stopSelf();
		}
		
		// The cancel intent is still handed to super and queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
    
    //############################################## Functionality
    
	@Override
	protected void onHandleIntent(Intent intent) {
    	Intent localIntent;
    	
	    if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
    			// Defaults to one day.
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
    			
    			// A missing or empty filename is reported as ERROR_LOADING, and nothing is read.
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    			
    			// Checked after loading, because a cancel can arrive while the load runs; the
    			// service flag and both workers are all checked.
    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    	            setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
    				return;
    	        }
    			
    	        if (playlist != null) {
	    	        if (playlist != null) {
    	                localIntent = new Intent();
    	                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                // The playlist is stored only on success, so that later expand and save
    	                // intents operate on it.
    	                currentPlaylist = playlist;
    	                localIntent.putExtra(EXTRA_FILE_NAME, filename);
    	                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	                broadcastManager.sendBroadcast(localIntent);
	    	        }
    	        } else {
    	            localIntent = new Intent();
    	            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
    	            localIntent.putExtra(EXTRA_STATUS, status.name());
    	            localIntent.putExtra(EXTRA_FILE_NAME, filename);
    	            broadcastManager.sendBroadcast(localIntent);
    	        }
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Expand works on the static playlist left by an earlier load, expand or
    			// setCurrentPlaylist call.
    			Playlist playlist = currentPlaylist;
    
    			// The playlist to be expanded must always be available.
    			if (playlist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			
    			String playlistId = playlist.id;
    			
    			// Each id defaults to 0 when the extra is missing and is passed unchecked to
    			// getStringArray below, so callers must supply all four.
    			int intentFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int intentTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int intentDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int intentTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILE_NAME);
    			boolean saveAfterExpand = false;
    			// A null filename also passes this test; savePlaylist then rejects it with
    			// ERROR_SAVING.
    			if (!"".equals(filename)) {
    				saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
    			}
    			
    			Playlist expandedPlaylist;
    	        // Checked before any resources are read, so a cancel that comes in early skips the
    	        // work entirely.
    	        if (cancelled) {
    	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			    broadcastError(null, playlist.id);
    	            return;
    	        } else {
        			if (playlist == null) {
        				expandedPlaylist = null;
    	    		} else {
    	    			Resources res = getResources();
    		    		if (res == null) {
    	        			expandedPlaylist = null;
    		    		} else {
    		    		    // Stored in the field so that a cancel from onStartCommand or
    		    		    // onDestroy can reach the expander while it runs.
    		    		    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    		if (expander == null) {
                    			expandedPlaylist = null;
                    		} else {
                        		String[] fileNames = res.getStringArray(intentFilesResId);
                           		String[] titles = res.getStringArray(intentTitlesResId);
                        		String[] descriptions = res.getStringArray(intentDescriptionsResId);
                        		String[] trackTypeTexts = res.getStringArray(intentTrackTypesResId);
                        		
                        		// The expander is built from only the id and title, so the other
                        		// metadata is copied over from the source playlist.
                        		expander.description = playlist.description;
                        		expander.imageUrl = playlist.imageUrl;
                        		expander.author = playlist.author;
                        		expander.genre = playlist.genre;
                        		
                        		expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypeTexts).build();
                    		}
                       }
    	    		}
    	        }
    			
    
                // A cancel during expansion takes priority over any result, and currentPlaylist
                // stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
    			if (expandedPlaylist != null) {
    			    setStatus(PlaylistStatus.EXPANDED);
    			    AudioService.onPlaylistExpanded(playlist);
    			} else {
    			    setStatus(PlaylistStatus.ERROR_EXPANDING);
    			    broadcastError(null, playlistId);
    			    return;
	            }
    	        
		        if (expandedPlaylist != null) {
	                localIntent = new Intent();
	                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The expanded playlist replaces the current one, so a following save or
	                // expand uses it.
	                currentPlaylist = expandedPlaylist;
	                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                broadcastManager.sendBroadcast(localIntent);
		        }
    			
    			// The save runs on the same worker thread after the expanded broadcast, so
    			// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED.
    			if (saveAfterExpand) {
    				savePlaylist(expandedPlaylist, filename);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILE_NAME);
	    			// Saves whatever currentPlaylist holds when this intent reaches the front of
	    			// the queue, which is the result of the last load or expand processed before
	    			// it.
	    			savePlaylist(currentPlaylist, filename);
    			return;
    		} else if (ACTION_CANCEL.equals(action)) {
    		    // Cancelling is handled in onStartCommand.
    		}
    	}
	}
		
    /**
     * Creates an intent that makes this service load the playlist from the given
     * file. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD);
        // An explicit class, so the intent starts this service and no other.
        intent.setClass(context, Audio623141_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name begins with this string; the extra keys do not.
        return "com.mivorio.dev609878.app582424.Audio623141.PlaylistManager.";
    }
    
    //############################################## Encapsulation
    
    private void broadcastError(String filename, String playlistId) {
        // Reads the status field, so callers must call setStatus before this to report the right
        // state.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        // The optional extras are added only when they are non-null, so receivers can test for the
        // key.
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILE_NAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }
    
	/**
	 * Returns null and leaves a status in place on cancel, failure, staleness, a missing file or
	 * an IO error; returns the playlist with status FRESH otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		long currentTimeMillis;
		long fileAgeMillisecs;
		
		// Assigned before load starts, so that cancel requests can reach this loader.
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before the load, so the age is measured from the start of the
			// request.
			currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			
			// A cancel without a failure returns null and leaves the status at LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
            }

            // For example, a timestamp 1000 ms before currentTimeMillis gives an age of 1000; with
            // the default maxAge of 86400000 the file counts as fresh.
            fileAgeMillisecs = currentTimeMillis - loader.timestamp;
			// A negative age means a timestamp in the future and counts as stale; createLoadIntent
			// passes 0 for the max age, which skips this check.
			if (maxAgeMillisecs > 0 &&
					(fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
    	} catch (FileNotFoundException e) {
    		errorStatus = PlaylistStatus.NOT_FOUND;
    	} catch (IOException e) {
    		errorStatus = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();
    	}
    	
    	setStatus(errorStatus);
    	return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a missing or empty filename fails at once with ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// A new loader built around the playlist replaces the field; onDestroy leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
		    // SAVED is set only after save returns without an IOException.
		    setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);
    	} catch (IOException e) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
			e.printStackTrace();
    	}
	}
	
    private void setStatus(PlaylistStatus status) {
    	// The field is set first because broadcastError reads it; the preference copy is what
    	// readStatus sees.
    	this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        
        if (preferences != null)
        {
            if (preferences.contains(PREF_STATUS)) {
                // The stored name goes through valueOf, which throws IllegalArgumentException if
                // the string matches no PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
    	
		if (preferences != null)
		{
	    	SharedPreferences.Editor editPrefs = preferences.edit();
			if (editPrefs != null)
			{
		        editPrefs.putString(key, status.name());
		        // commit writes synchronously, so the stored status is current before the next
		        // step on the worker thread.
		        editPrefs.commit();
			}
		}
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets other components supply the playlist that expand and save will use, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * These helpers read the persisted status, so they work without a service instance and reflect
     * the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
