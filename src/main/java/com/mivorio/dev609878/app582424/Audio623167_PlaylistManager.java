/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A cancel request
 * is caught in onStartCommand on the main thread, before it is queued, and marks the live loader
 * and expander so the worker will not broadcast a success. Each setStatus call also writes the
 * status name to SharedPreferences under "STATUS", so the static helpers such as readStatus can
 * answer from any context without a service instance. The loaded or expanded playlist is kept in a
 * static field that expand and save read, so they need an earlier load or setCurrentPlaylist to
 * have a playlist to work on.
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

public class Audio623167_PlaylistManager extends IntentService
{
	/**
	 * The four request actions; onHandleIntent dispatches on them, and CANCEL is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623167.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623167.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623167.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623167.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys; EXTRA_STATUS carries a PlaylistStatus name in outgoing broadcasts, while the
	 * others carry request inputs or identify the playlist.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Actions of the results broadcast locally; each one is sent with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_LOADED = "com.mivorio.dev609878.app582424.Audio623167.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev609878.app582424.Audio623167.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623167.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623167.PlaylistManager.broadcast.ERROR";

	/**
	 * Used both as the SharedPreferences file name and, with a trailing dot, as the prefix
	 * returned by getPrefix.
	 */
	public static final String PREFS_KEY = "com.mivorio.dev609878.app582424.Audio623167.PlaylistManager";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; this is the age limit when a load
	 * intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final int MAX_UNQUEUED_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so it outlives a service instance: a later expand or save handled by a new instance
	 * still finds the playlist an earlier instance loaded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand on the main thread reads these fields while onHandleIntent
	 * on the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a cancel and never cleared in this class, so after a cancel every later load or
	 * expand on the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts as UNKNOWN; it is persisted only once setStatus runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	
    public Audio623167_PlaylistManager()
    {
        super("Audio623167_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Created before any intent is handled, so every broadcast helper can use it without a
    	// null check.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent can be null when the system restarts the service, so it is checked before
        // reading the action.
        if (intent != null)
        {
        	final String action = intent.getAction();
        	
            // Handled here because onHandleIntent runs intents in order, so a queued cancel would
            // only arrive after the load or expand it is meant to stop.
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	// The loader is cancelled by setting its state field; the expander is cancelled
            	// through its own cancel method.
            	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null) expander.cancel();
            	// The cancel intent is still passed to super.onStartCommand below, and
            	// onHandleIntent ignores it if it gets there.
            	stopSelf();
            }
        }
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
		// A running save is not cancelled
    	if (status != PlaylistStatus.SAVING)
    	{
    		// Only a loader that is pending or running is marked, and this is skipped while SAVING
    		// because savePlaylist also keeps its save loader in this field.
    		if (loader != null && (loader.isPending() || loader.isRunning()))
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	// The expander is cancelled whatever the status.
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
		super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// Set before the filename check, so an empty name moves from LOADING to
            	// ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_UNQUEUED_AGE_MILLISECS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Do not broadcast a result if a cancel was received
                    if (!cancelled 
                    		&& (loader == null || !loader.isCancelled())
    						&& (expander == null || !expander.isCancelled()))
                    {
                    	// Reached only with no cancel seen; a null playlist then means not found,
                    	// stale or failed, and the status set in loadPlaylist says which.
                    	if (playlist != null)
                    	{
                    		if (playlist != null)
                        	{
                    			// This also stores the playlist as currentPlaylist before
                    			// receivers are told.
                    			broadcastLoaded(filename, playlist);
                        	}
                    	}
                    	else
                    	{
                    		broadcastNotLoaded(filename);
                    	}
                    }
                    else
                    {
                    	// Any playlist loadPlaylist returned is dropped here and currentPlaylist
                    	// keeps its old value.
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
            	// partway through the expansion.
            	Playlist loadedPlaylist = currentPlaylist;
            	Playlist expandedPlaylist = null;
	        	String playlistId = null;
	        	boolean saveAfterExpanding = false;
	        	
            	if (loadedPlaylist != null)
            	{
		        	playlistId = loadedPlaylist.id;
		        	
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// Each resource id is 0 when its extra is missing; the four arrays are read
	        		// from these ids further down.
	        		int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		// A null filename passes this check, but savePlaylist then rejects it and
	        		// reports ERROR_SAVING.
	        		saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        		
            		if (cancelled)
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastExpandError(loadedPlaylist.id);
            			return;
            		}
            		else if (loadedPlaylist != null)
            		{
        				// Get the expansion data
        				Resources res = getResources();
        				if (res != null)
        				{
        					// Stored in the field before expanding, so a cancel arriving through
        					// onStartCommand can reach it mid-expansion.
        					expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
        					if (expander != null)
        					{
        						String[] files = res.getStringArray(filesId);
        						String[] titles = res.getStringArray(titlesId);
        						String[] descs = res.getStringArray(descriptionsId);
        						String[] trackTypes = res.getStringArray(trackTypesId);
        						
        						// Metadata comes from the loaded playlist; only the track files,
        						// titles, descriptions and types come from resources.
        						expander.description = loadedPlaylist.description;
        						expander.imageUrl = loadedPlaylist.imageUrl;
        						expander.author = loadedPlaylist.author;
        						expander.category = loadedPlaylist.category;
        						
        						expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
        					}
        				}
            		}
            		
            		// Check again for a cancel received during the expansion
            		if (expander != null && expander.isCancelled())
            		{
            			// A cancel during the expansion wins even when a playlist was built, and
            			// that playlist is discarded.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastExpandError(playlistId);
            		}
            		else if (expandedPlaylist != null)
            		{
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService is given the playlist as loaded, while broadcastExpanded
            			// stores and announces the expanded one.
            			AudioService.onPlaylistExpanded(loadedPlaylist);
            			broadcastExpanded(expandedPlaylist);
	        			// The save runs after the expanded broadcast and reports on its own
	        			// through SAVING, then SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            		}
            		else
            		{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastExpandError(playlistId);
            		}
            	}
            	else
            	{
            		// With no current playlist the id is still null, so the error broadcast
            		// carries only the status.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastExpandError(playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING and
                // an error broadcast.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the load was not cancelled, did not fail and passed the age
     * check; every other path returns null with the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
    		try
    		{
    			// Taken before loading, so time spent loading does not count toward the playlist's
    			// age.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancel sets no status here, so status stays LOADING until the caller reports
    			// the cancel. A failed load sets ERROR_LOADING.
    			if (loader.isCancelled() || loader.hasFailed())
    			{
    				// Loader is reporting that load was cancelled or not completed
    				if (loader.hasFailed())
    				{
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    			}
    			else
    			{
        			long age = now - loader.timestamp;
        			// Example: limit 86,400,000 and a timestamp one hour old gives age 3,600,000,
        			// which is FRESH. A timestamp in the future gives a negative age, which is
        			// STALE unless the limit is 0 or less, and then any age is accepted.
        			if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
        			{
            			playlist = loader.readPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            			// Called before the caller checks for a cancel, so AudioService may hear
            			// of a playlist that is then not broadcast.
            			AudioService.onPlaylistLoaded(playlist);
        			}
        			else
        			{
        				setStatus(PlaylistStatus.STALE);
        			}
    			}
    		}
            catch (FileNotFoundException e)
            {
            	// Caught before IOException, which it extends, so a missing file is reported as
            	// NOT_FOUND and not as ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return playlist;
    }
    
    private void broadcastLoaded(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
		currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the playlist as loaded, so a later save or expand works on the expanded
		// playlist.
		currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, such as NOT_FOUND, STALE or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Success returns early; a null playlist or filename, an empty name or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader field; onDestroy will not cancel it because the status is
        	// SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
            	return;
            }
    		try
    		{
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastSaved(filename);
    			return;
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    		}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * The status is read when the broadcast is sent, so callers call setStatus first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    

    private void broadcastExpandError(String playlistId)
    {
        broadcastError(null, playlistId);
    }
    
    /**
     * The in-memory field serves broadcasts from this instance, and the stored copy serves
     * readStatus in other components.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	putStatusPref("STATUS", status);
    }
    
    private void putStatusPref(String key, PlaylistStatus status)
    {
    	SharedPreferences sp = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    	if (sp != null)
    	{
	    	SharedPreferences.Editor editor = sp.edit();
	    	if (editor != null)
	    	{
	    		editor.putString(key, status.name());
	    		// commit writes before returning, so a readStatus call right after sees the new
	    		// status.
	    		editor.commit();
	    	}
    	}
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS"))
    	{
        	status = PlaylistStatus.valueOf(
        			sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
	/**
	 * Reads the stored status, so it reflects the last setStatus even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus loadState = readStatus(context);
        return (loadState == PlaylistStatus.LOADING 
        		|| loadState == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus loadState = readStatus(context);
        return (loadState == PlaylistStatus.SAVING 
        		|| loadState == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
        PlaylistStatus loadState = readStatus(context);
        return (loadState == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    static Intent createLoadIntent(Context context, String filename)
    {
		// An explicit component intent, so it starts this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio623167_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	static public String getPrefix()
	{
	    return PREFS_KEY + ".";
	}

}
