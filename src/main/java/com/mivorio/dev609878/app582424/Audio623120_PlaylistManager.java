/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status both in a field and in private shared preferences, so other
 * components can poll it through the static readers without a service instance. A successful load
 * or expand stores its playlist in a static slot, which a later expand or save then reads. Every
 * outcome goes out as a local broadcast carrying the filename, the playlist id or the status name.
 * A CANCEL request is acted on in onStartCommand as it arrives: it cancels any running loader or
 * expander and then stops the service.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio623120_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a destroyed service instance while the process lives. EXPAND and SAVE
	 * read it; it is set by a successful load or expand, or by setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save. onStartCommand and onDestroy write its state from the
	 * main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request. Nothing in this class clears it, so later LOAD and EXPAND requests
	 * in the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate. Every broadcast method uses it.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is used however old it
	 * is. When the extra is absent, onHandleIntent defaults to 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio623120_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getLastPlaylist() {
		Playlist result = lastPlaylist;
		return result;
	}
	
	/**
	 * Status comes from shared preferences, so this and the next two checks work even when no
	 * service instance exists.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus result = readStatus(wrapper);
		return (result == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. In the
	 * cancelled case status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before loading starts, so a CANCEL or onDestroy on the main thread
		// can flag it in mid-load.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// The time is taken before the read, so time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed() ) {
					long ageMillisecs = now - loader.timestamp;
					// Example: with the 24-hour default of 86,400,000 ms, a timestamp 25 hours old
					// gives an age of 90,000,000 ms, which is STALE and yields null. A timestamp
					// in the future, giving a negative age, is also stale. A max age of 0 or less
					// skips the check.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						// The playlist is only read once the age check has passed. AudioService is
						// told before the caller broadcasts.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean error = false;
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		// SAVING is set before the loader field is replaced, so an onDestroy that runs
    		// meanwhile leaves this save uncancelled.
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
    		}
    	} else {
    		error = true;
    	}
    	
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * The field serves threads within this instance, and the preference serves readStatus callers
     * elsewhere.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(outIntent);
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev609878.app582424.Audio623120.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The one preference file shared by saveStatus and readStatus.
     */
    private static final String SHARED_PREFS_KEY = "com.mivorio.dev609878.app582424.Audio623120.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public Audio623120_PlaylistManager() {
        super("Audio623120_PlaylistManager");
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_KEY)) {
    			// valueOf throws IllegalArgumentException if the stored string is not a
    			// PlaylistStatus constant name.
    			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    		} else {
    			result = PlaylistStatus.UNKNOWN;
    		}
    	} else {
    		result = PlaylistStatus.UNKNOWN;
    	}
    	return result;
    }
    
    static void setLastPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(key, status.name());
    			// commit writes synchronously, so the new status is on disk before setStatus
    			// returns.
    			prefsEditor.commit();
    		}
    	}
    }
    
    /**
     * The status extra comes from the current field, so callers set the status first. A null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(outIntent);
    }
    
	@Override
	public void onCreate() {
	    super.onCreate();
	    // onCreate runs before any intent is handled, so broadcaster is set before any broadcast.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is cancelled, but a save is not: while the status is SAVING the
		// loader is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is missing.
                final long millisecsLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename != null) && !"".equals(filename)) {
                	Playlist result = loadPlaylist(filename, millisecsLimit);
                	// Cancellation is checked before the result, so a cancelled request reports
                	// CANCELLED_LOADING even if a playlist was read.
                	if (cancelled 
                			|| ((loader != null) && loader.isCancelled()) 
                			|| ((expander != null) && expander.isCancelled())) {
                		
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		
                	} else if (result != null) {
	                    if (result != null) {
	            			Intent outIntent = new Intent();
	            			outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// Stored before broadcasting, so receivers calling getLastPlaylist see
	            			// the new playlist.
	            			lastPlaylist = result;
	            			outIntent.putExtra(EXTRA_FILENAME, filename);
	            			outIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	            			broadcaster.sendBroadcast(outIntent);
	            		}
	                    
                	} else {
            			// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
            			// ERROR_LOADING.
            			Intent outIntent = new Intent();
            			outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			outIntent.putExtra(EXTRA_STATUS, status.name());
            			outIntent.putExtra(EXTRA_FILENAME, filename);
            			broadcaster.sendBroadcast(outIntent);
                	}
                } else {
                	// A missing or empty filename is reported without trying to load.
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Read once into a local, so a setLastPlaylist call during expansion does not
            	// change the input.
            	Playlist inputPlaylist = lastPlaylist;
            	if (inputPlaylist != null) {
	            	String playlistId = inputPlaylist.id;
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes the empty test, but savePlaylist then rejects it with
	                // ERROR_SAVING.
	                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                Playlist result = null;
	                if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	                } else if (inputPlaylist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
	                		// Published to the field before expand runs, so onStartCommand or
	                		// onDestroy can cancel it. The input's id and title carry over, and
	                		// the lines below copy the other metadata.
	                		expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
	                		if (expander != null) {
		                    	final String[] trackFiles = resources.getStringArray(filesResId);
	                    		final String[] trackTitles = resources.getStringArray(titlesResId);
	                    		final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
	                    		final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                    	expander.author = inputPlaylist.author;
		                    	expander.imageUrl = inputPlaylist.imageUrl;
		                    	expander.description = inputPlaylist.description;
		                    	expander.options = inputPlaylist.options;
		                    	result = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
	                		}
	                	}
	                }
	                
	                // Cancellation is checked first, so a cancelled expansion is never stored or
	                // broadcast as EXPANDED.
	                if ((expander != null) && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	                } else if (result != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	         
		            	AudioService.onPlaylistExpanded(inputPlaylist);
	                	
		                if (result != null) {
		            		Intent outIntent = new Intent();
		            		outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Replaces the stored playlist with the expanded one, so a later SAVE
		            		// writes the expanded version.
		            		lastPlaylist = result;
		            		outIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		            		broadcaster.sendBroadcast(outIntent);
		            	}
		                
		                // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
		                // then SAVED or ERROR_SAVING.
		                if (saveAfterExpanding) {
		                	savePlaylist(result, filename);
		                }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
                
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist the last successful load or expand left behind.
            	Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
            	//nothing to do here. Cancellation is handled immediately in onStartCommand()

            }
        }
    }
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
		// reach a loader or expander that is still working.
		if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// we will honor a CANCEL request immediately rather than queuing it in IntentService
            	stopSelf();
            }
		}
	    // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
	    // arrives.
	    return super.onStartCommand(intent, flags, startId);
	}
	
    
}
