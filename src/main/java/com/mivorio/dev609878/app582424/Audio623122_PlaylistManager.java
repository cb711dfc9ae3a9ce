/*
 * Loads, saves and expands playlists on an IntentService worker thread, one queued intent at a
 * time, driven by LOAD, SAVE, EXPAND and CANCEL actions. Each step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so static helpers such as readStatus and
 * isExpanding can check progress from other components through a context. Outcomes go back as
 * local broadcasts carrying the filename, playlist id or status. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which SAVE and EXPAND later read. CANCEL is intercepted in
 * onStartCommand on the calling thread, so it can flag and cancel work already running on the
 * worker thread.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev609878.app582424.Playlist.PlaylistExpander;
import com.mivorio.dev609878.app582424.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623122_PlaylistManager extends IntentService {
	// used to send status updated back to UI
	private LocalBroadcastManager broadcastManager;
	// status of current activity
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader and expander are written on the worker thread but cancelled from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio623122_PlaylistManager() {
		super("Audio623122_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, whereas an intent lacking this
	 * extra gets the 24 hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String channelFile) {
		Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.action.LOAD", null, context, Audio623122_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", channelFile);
    	intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error, with the status set
	 * to match, except that a cancel without failure leaves the status as LOADING for the caller
	 * to replace; only a successful read sets FRESH and passes the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAgeMillisecs) {
		Playlist result = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				long startTimeMillisecs = System.currentTimeMillis();

				// load playlist
				loader.load(this, filename);
				
				// check whether loading has been cancelled
				if (loader.isCancelled() || loader.hasFailed()) {
					// loader query has been cancelled or has failed
					// so stop processing immediately
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// check age of playlist file
				long ageMillisecs = startTimeMillisecs - loader.timestamp;
				// Example: with a max age of 86,400,000 ms (24 hours) and a file stamped 25 hours
				// before start, the age is 90,000,000 and exceeds the limit, so the result is
				// STALE; a negative age, meaning a timestamp later than the start time, is also
				// treated as stale.
				if (maxLoadAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxLoadAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				// The playlist contents are read only after the load has succeeded and the age
				// check has passed.
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// set result on service
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Reads the same preferences file and STATUS key that writeStatus fills, so any component with
	 * a context can see the service's last status; UNKNOWN is returned when no status has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev609878.app582424.Audio623122.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {

			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Matches the start of the action and broadcast names and of the preferences file name, but
	 * not the extra keys, which lack the Audio623122 segment.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.";
	}
	
	/**
	 * Lets other code supply the playlist that later SAVE and EXPAND intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null playlist, null filename or empty filename gives ERROR_SAVING and an error broadcast;
	 * otherwise the status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING
	 * if the loader throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// create the playlist loader to handle saving
			loader = new PlaylistLoader(playlist);
			// While the status is SAVING, onDestroy leaves this loader running instead of
			// cancelling it.
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change is persisted at once, because the static query helpers read only the
	 * preferences copy, not this field.
	 */
	private void setStatus(PlaylistStatus status) {
    	// record status and also store in shared preferences
    	this.status = status;
    	writeStatus("STATUS", status);
    }

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatus(String stateKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(stateKey, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}

	}

	/**
	 * The STATUS extra comes from the field, so callers set the failure status first and receivers
	 * can tell which error occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Check whether playlist is currently being expanded
     * @return true if playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Check whether playlist is currently being loaded or expanded
     * @return true if playlist is being loaded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish, while loading and expanding are cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called to do actual work of handling an intent
	 * Will be called on background thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, so a long load or expand delays later queued intents but not
		// a CANCEL, which onStartCommand sees first.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is
				// absent.
				final long maxLoadAgeMillisecs = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				
				if (fileName != null && !"".equals(fileName)) {
					// load playlist
					Playlist playlist = loadPlaylist(fileName, maxLoadAgeMillisecs);
					// check if loading has been cancelled
					boolean loaderCancelled = (loader != null && loader.isCancelled());
				    // Checked after loadPlaylist returns, so a cancel arriving mid-load yields
				    // CANCELLED_LOADING even if a playlist was read and FRESH was already stored.
				    if (cancelled || loaderCancelled || (expander != null && expander.isCancelled())) {
				    	// loading has been cancelled
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(fileName, null);
				    } else {
				    	// loading of playlist is finished and has not been cancelled
				    	if (playlist != null) {
				    		if (playlist != null) {
								// send intent back to parent to tell it playlist
								// has been loaded
					    		Intent broadcastIntent = new Intent();
					    		broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_LOADED");
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // Stored before the broadcast so receivers calling
					            // getCurrentPlaylist see the new playlist.
					            currentPlaylist = playlist;
					            broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
					            broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
					            broadcastManager.sendBroadcast(broadcastIntent);
				    		}	
				    	} else {
				        	// loading playlist failed
				    		Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Status is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
					        broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
					        broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
					        
					        broadcastManager.sendBroadcast(broadcastIntent);
				        }
				    }
				} else {
					// Reached when the FILENAME extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; savePlaylist sets SAVING again and handles a
				// null playlist or filename itself.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME"));
			} 
			else if ("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				// Expanding needs a playlist set earlier by a load, a previous expand or
				// setCurrentPlaylist.
				if (playlist == null) {
					// there is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
	    		Playlist result = null;

				// All four resource ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException, and nothing here catches it, so callers must supply
				// valid array ids.
				int filesResourceId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so saveAfter can be true with no
				// filename, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				// if expanding has been cancelled before we start, return immediately
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlist != null ? playlist.id : null);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// create the playlist expander
			    		expander = new PlaylistExpander(playlist.id, playlist.title);
			    		if (expander != null) {
			    			// get list of channels to expand
			    			String[] files = resources.getStringArray(filesResourceId);
			    			String[] titles = resources.getStringArray(titlesResourceId);
			    			String[] descriptions = resources.getStringArray(descriptionsResourceId);
			    			String[] trackTypes = resources.getStringArray(trackTypesResId);
		
			    			// set any attributes being retained from original playlist
		    				expander.fileNames = playlist.fileNames;
		    				expander.descriptions = playlist.descriptions;
		    				expander.titles = playlist.titles;
		    				expander.trackTypes = playlist.trackTypes;
		    				
		    				// The expander combines the retained entries with the four resource
		    				// arrays, and build produces a new Playlist object distinct from the
		    				// current one.
		    				result = expander.expand(files, titles, descriptions, trackTypes).build();
			    		}
					}
    			}
				
			    // A CANCEL during expand calls expander.cancel from the main thread; the flag is
			    // examined only once expand has returned.
			    if (expander != null && expander.isCancelled()) {
			    	// expanding has been cancelled
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistId);
			    } else {
			    	if (result != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		
			    		// initialise service playlist
			    		AudioService.onPlaylistExpanded(playlist);

			    		if (result != null) {
							// send intent back to parent to tell it playlist
							// has been expanded
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist replaces the current one, so a later SAVE or
				            // EXPAND works on it.
				            currentPlaylist = result;
				            broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", result.id);

				            broadcastManager.sendBroadcast(broadcastIntent);
			    		}
			    		
			    		// if save after expanding, then save
			    		if (saveAfter) {
			    			// Saving overwrites EXPANDED with SAVING and then SAVED or
			    			// ERROR_SAVING, so the stored status reflects the save outcome.
			    			savePlaylist(result, fileName);
			    		}
			    	} else {
			        	// expanding playlist failed
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
			        }
			    }
			} 
			else if ("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so this can
			// reach a loader or expander still working on the worker thread; the CANCEL intent
			// itself is then ignored by onHandleIntent.
			if ("com.mivorio.dev609878.app582424.Audio623122.PlaylistManager.action.CANCEL".equals(action)) {
				// mark loader as cancelled
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests the service stop, which leads to onDestroy cancelling any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

}
