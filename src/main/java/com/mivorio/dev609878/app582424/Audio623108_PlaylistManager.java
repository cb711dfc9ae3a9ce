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
 * Loads and saves playlists asynchronously with associated event notifications.
 */
public class Audio623108_PlaylistManager extends IntentService {
    /**
     * Broadcast actions share this prefix, and getActionPrefix exposes it so receivers can match
     * them.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev609878.app582424.Audio623108.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, so receivers must use these constants rather
     * than build names from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.";

    /**
     * The status is written to this preference file so the static is* helpers can read it without
     * a service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623108.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    // Parameters
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /** Only used with ACTION_LOAD */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Broadcast messages
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Parameters
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    // The current playlist
    private static Playlist currentPlaylist;

    // Instances kept so that they can be cancelled
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio623108_PlaylistManager() {
        super("Audio623108_PlaylistManager");
    }

    /**
     * Creates an intent for load a playlist. The PlaylistManager will send an appropriate
     * broadcast when completed with the reslult.
     * @param context Required context for intent
     * @param filename Mandatory path of file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio623108_PlaylistManager.class);
        // The filename may be null here; onHandleIntent then reports ERROR_LOADING.
        intent.putExtra( EXTRA_FILENAME, filename);
        // Zero turns off the age check, overriding the one-day default that onHandleIntent uses
        // when this extra is absent.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist.
     * @param filename File to load
     * @param maxAgeMillisecs Maximum age of playlist to load in milliseconds. Playlists loaded that
     * are older than the maximum age will not be returned.
     * @return Returns the playlist. But if it is too old, it will not be loaded and null will
     * returned, and if there is an error, null will be returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long now;
        long ageOfPlaylistMillisecs;
        Playlist ret = null;

        // Kept in a field so that a cancel request on another thread can reach the running loader.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {
                // Taken before reading, so the time spent reading does not count towards the
                // playlist's age.
                now = System.currentTimeMillis();
                this.loader.load(this, filename);

        		// On cancel this returns null and leaves the status as the caller set it. On
        		// failure it returns null with the status ERROR_LOADING.
        		if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
        		    // If loading was cancelled or error, the playlist will be null
        		    ageOfPlaylistMillisecs = now - this.loader.timestamp;

        		    // With a limit set, a future timestamp (negative age) also counts as stale.
        		    // For example, with a limit of 86,400,000 and an age of 1,800,000 (half an
        		    // hour), the playlist is FRESH.
        		    if (maxAgeMillisecs > 0 &&
        		        (ageOfPlaylistMillisecs < 0 || ageOfPlaylistMillisecs > maxAgeMillisecs)) {
        		        // Playlist too old, so it is not returned
        		        this.setStatus(PlaylistStatus.STALE);
        		    }
        		    else {
        		    	// Load the playlist
        		    	ret = this.loader.readPlaylist(this);

	            		this.setStatus(PlaylistStatus.FRESH);

	            		// Let the audio service know about the loaded playlist
	            		com.mivorio.dev609878.app582424.AudioService.onPlaylistLoaded(ret);
        		    }
        		}
        		else if (this.loader.hasFailed()) {
        		    this.setStatus(PlaylistStatus.ERROR_LOADING);
        		}
            }
            catch (FileNotFoundException e) {
                // Must come before the IOException catch, since FileNotFoundException is its
                // subclass.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }      
        return ret;
    } 

	/**
	 * Reads the status of the playlist loader, determined from the last
	 * @param contextWrapper
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored text must be a PlaylistStatus constant name, or valueOf throws
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}

	/**
	 * The playlist action prefix
	 * @return
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
     * Saves a playlist.
     * @param filename File to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null || "".equals(filename)) {
            // The status must be set before broadcastError, which copies the current status into
            // the broadcast.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // Set only after validation, so failed input never leaves the status at SAVING.
        this.setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field, so onDestroy and cancel requests see the writer.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader != null) {
            try {
                // Save the playlist
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                this.broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }        
    }

    /**
     * Broadcasts a message to show the playlist has been saved.
     * @param filename Name of file that the playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast that the playlist has beeen saved
        Intent intent = new Intent();
        intent.setAction(Audio623108_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio623108_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast that an error occurred
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, 
            status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is not cancelled, so a save is not cut short when the service is
        // destroyed. The expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING) {
        // Cancel the loader if not saving
        if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        }

        // Cancel the expander
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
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
            // Written first so that isLoadingOrExpanding reports true during the whole load.
            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // A cancel takes priority over any result, even a loaded playlist.
            if (!this.cancelled &&
                (this.loader == null || !this.loader.isCancelled()) && 
                (this.expander == null || !this.expander.isCancelled())) {
                if (playlist != null) {

                    // Broadcast that the playlist has beeen loaded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Audio623108_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    if (playlist != null) {
                        // Set the current playlist
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        // currentPlaylist is assigned before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // Broadcast that the playlist does not exist
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audio623108_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(Audio623108_PlaylistManager.EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(Audio623108_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else {
                // The status must be set before broadcastError reads it.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // This is a snapshot of the shared playlist. A later change to currentPlaylist does
            // not affect this expansion.
            Playlist original = currentPlaylist;            
            if (original == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;                
            }

            // Captured so that the error broadcasts below can still name the original playlist.
            final String originalPlaylistId = original.id;            

            // All four ids must name string-array resources. getStringArray throws
            // Resources.NotFoundException for 0 or an unknown id.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name disables saving. A missing name is left to savePlaylist, which reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;

            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, original.id);
                return;
            }
            else if (original != null) {
                Resources resources = this.getResources();

                if (resources != null) {
                    // Actually do the expanding
                    this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);

                        // The playback state is carried over, so the expanded playlist resumes
                        // where the original was.
                        this.expander.shuffleMode = original.shuffleMode;
                        this.expander.currentIndex = original.getCurrentIndex();
                        this.expander.repeatMode = original.repeatMode;
                        this.expander.currentPosition = original.currentPosition;

                        // Generate expanded playlist
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel is checked before the result, so a cancelled expansion never replaces
            // currentPlaylist.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, originalPlaylistId);
            }
            else if (expanded == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, originalPlaylistId);
            }
            else {
                this.setStatus(PlaylistStatus.EXPANDED);

                // Let the audio service know the original playlist has been expanded
                AudioService.onPlaylistExpanded(original);

                // Send a broadcast to report expansion finshed
                if (expanded != null) {
                    // Broadcast that the playlist has beeen expanded
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Audio623108_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // Set the current playlist
                    currentPlaylist = expanded;

                    // currentPlaylist already holds the expanded playlist when this broadcast is
                    // sent.
                    expandedIntent.putExtra(Audio623108_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                    this.broadcaster.sendBroadcast(expandedIntent);

                }

                // This runs after the EXPANDED broadcast. savePlaylist then overwrites the status
                // with SAVING, SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    // Now save the playlist if it worked!
                    this.savePlaylist(expanded, saveFilename);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Set before validation so isSavingOrExpanding reports true at once. Invalid input
            // replaces it with ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            this.savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * IntentService handles intents one at a time on a worker thread. A cancel is therefore caught
     * here on the main thread, or it would wait behind the job it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we cancelled, stop the service if running
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is never cleared within this instance.
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gets the current playlist being used by the service
     * @return The current playlist
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether expanding
	 * @param playlistContextWrapper A ContextWrapper for the playlist manager
	 * @return Whether expanding
	 */
	static boolean isExpanding(ContextWrapper playlistContextWrapper) {
		// This reads the stored status, so it reflects the last status any instance wrote, even
		// one that has since stopped.
		return readStatus(playlistContextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether loading or expanding
	 * @param playlistContextWrapper A ContextWrapper for the playlist manager
	 * @return Whether loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper playlistContextWrapper) {
		PlaylistStatus status = readStatus(playlistContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether saving or expanding
	 * @param playlistContextWrapper A ContextWrapper for the playlist manager
	 * @return Whether saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper playlistContextWrapper) {
		PlaylistStatus status = readStatus(playlistContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Updates the status of the playlist loader, sent based on the last
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // Both stores are updated: the field for broadcasts and onDestroy, the preferences for the
        // static helpers.
        this.status = status;
        
        // Write to preferences
        this.putStatus(PREFS_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {                
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns. It runs on the worker thread.
                editor.commit();
            }
        }
    }

    // Parameters
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    // Broadcast messages
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

}
