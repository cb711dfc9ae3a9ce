/*
 * Runs playlist load, expand and save jobs on the worker thread of an IntentService, one intent at
 * a time, and reports each outcome as a local broadcast. Every state change goes both into the
 * volatile status field and into a shared-preferences file, so the static
 * getStatus/isLoading/isSaving helpers can check progress from other components. Loading reads a
 * file through Playlist.PlaylistLoader and checks its age. Expanding builds a new playlist from
 * four string-array resources on top of sharedPlaylist. Saving writes sharedPlaylist out. Cancel
 * intents are handled in onStartCommand on the main thread, which flags the loader or expander
 * that the worker may still be running.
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

public class Audio623125_PlaylistManager extends IntentService 
{
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.action.LOAD";	
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";		
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, or 24 hours. It is used only when a load intent carries
	 * no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	private static String PREFIX = "com.mivorio.dev609878.app582424.Audio623125." + "PlaylistManager";
	public static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";		

	/**
	 * The preferences file uses PREFIX without the trailing dot that getPrefix adds. Both
	 * setStatus and the static getStatus must use this same name.
	 */
	static final String PREFERENCES_FILENAME = PREFIX;	
	
	public static String getPrefix()
	{
		return PREFIX + ".";
	}
	
	/**
	 * Static, so it outlives a single service instance within the process. It is written on the
	 * worker thread after a successful load or expand, or through setSharedPlaylist, and read by
	 * the static getter and the expand and save actions.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent. Nothing in this class clears it afterwards, so every later
	 * intent handled by this instance sees it.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns an intent configured to load a playlist.
	 * @param context Whose package to use to find the intent service class.
	 * @param filename The name of the playlist file.
	 * @return The load intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio623125_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist (it requires maxAgeMillis >
    	// 0), so the file is read whatever its timestamp.
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    	return i;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
        // The loader is stored in the field before loading so a cancel from the main thread can
        // mark it CANCELLED while load is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        	return null;

    	try
		{
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// On cancellation the status is left as LOADING. onHandleIntent then sees
			// loader.isCancelled() and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
			{
				// Nothing was loaded.
				if (! loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else
			{
				long age = now - loader.timestamp;
				// Example: with max age 86,400,000 and a timestamp taken 25 hours before now, age
				// is 90,000,000, so the result is STALE and null is returned. A timestamp in the
				// future gives a negative age, which is also STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					setStatus(PlaylistStatus.STALE);
				else
				{
	    			playlist = loader.readPlaylist(this);
	
	    			// If everything went ok, update the status.
	    			setStatus(PlaylistStatus.FRESH);	
	    			
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException e) 
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);				
		}
		
		return playlist;
	}

	/**
	 * Returns the current status of the playlist manager service.
	 * @param context Context used to read the stored status.
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
    	if (preferences != null)
    		if (preferences.contains("STATUS"))
    		{
    			String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());    		
    			// valueOf throws IllegalArgumentException if the stored string is not the name of
    			// a PlaylistStatus constant.
    			value = PlaylistStatus.valueOf(s);
    		}

		return value;
	}

	/**
	 * Returns a reference to the playlist that was last loaded or expanded.
	 */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Checks if the playlist manager service is currently loading a playlist.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving (see isSaving), because an expansion can end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Checks if the playlist manager service is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Checks if the playlist manager service is currently saving a playlist.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	public Audio623125_PlaylistManager() 
	{
		// The name passed to the superclass labels the single worker thread that runs
		// onHandleIntent.
		super("Audio623125_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// While a save is running, the loader wraps the playlist being written, so it is
		// deliberately not marked cancelled. Any other pending or running load is cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);				

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			// Make sure we have a valid filename.
			if (filename != null && ! "".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Any of the three cancel signals takes precedence over the load result, even if a
				// playlist was read.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);				
				}
				else if (playlist == null)
    			{
       				Intent broadcast = new Intent();
       				broadcast.setAction(Audio623125_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
       				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcast.putExtra(EXTRA_STATUS, status.name());
        			broadcast.putExtra(EXTRA_FILENAME, filename);
           			broadcastManager.sendBroadcast(broadcast);
    			}
    			else if (playlist != null)
    			{
       				Intent broadcast = new Intent();
       				broadcast.setAction(Audio623125_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
       				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       				
       				// Save a reference to the playlist so activities can simply retrieve the shared playlist, instead
       				// of grabbing it from the intent.
       				sharedPlaylist = playlist;
       				
       				broadcast.putExtra(EXTRA_FILENAME, filename);
       				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       				
           			broadcastManager.sendBroadcast(broadcast);
    			}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);				
				broadcastError(filename, null);				
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);				

			// Expansion always starts from the shared playlist, so a load or setSharedPlaylist
			// must come first. Otherwise the result is ERROR_EXPANDING.
			Playlist basePlaylist = sharedPlaylist;
			if (basePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist resultantPlaylist = null;

			String playlistId = basePlaylist.id;			
			
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);			

			// Save?
			boolean saveAfterExpanding = false;
			// A missing filename is null, and "".equals(null) is false, so the save flag is still
			// read. savePlaylist then rejects the null filename with ERROR_SAVING.
			if (! "".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);	
				return;
			}
			else if (basePlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
					if (expander != null)
					{
						// Each of the four resource ids defaults to 0 when its extra is absent.
						// The four arrays are handed together to expand.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// Grab file base path and how to handle missing or unknown files
						// from the base playlist...
						expander.basePath = basePlaylist.basePath;						
						expander.unknownFilePolicy = basePlaylist.unknownFilePolicy;
						expander.missingFilePolicy = basePlaylist.missingFilePolicy;
						expander.fileFlags = basePlaylist.fileFlags;

						// Do the actual expanding...
						resultantPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}				
			}
	
			// A cancelled expander is checked first, so cancellation wins even when build returned
			// a playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);	
			}
			else if (resultantPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(basePlaylist);

				if (resultantPlaylist != null)
    			{
       				Intent broadcast = new Intent();
       				broadcast.setAction(Audio623125_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
       				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       				
       				// Save a reference to the playlist so activities can simply retrieve the shared playlist, instead
       				// of grabbing it from the intent.
       				sharedPlaylist = resultantPlaylist;
       				
       				broadcast.putExtra(EXTRA_PLAYLIST_ID, resultantPlaylist.id);
       				
           			broadcastManager.sendBroadcast(broadcast);
    			}

				if (saveAfterExpanding)
				{
					// Runs on the same thread after the expanded broadcast. The status moves from
					// EXPANDED through SAVING to SAVED or ERROR_SAVING.
					savePlaylist(resultantPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} 
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
		
			// Saves whatever sharedPlaylist holds at this moment. If it is null, savePlaylist
			// reports ERROR_SAVING.
			Playlist basePlaylist = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(basePlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}		
	}

	/**
	 * The field supplies the status sent in broadcasts from this instance, and the preferences
	 * copy serves the static getters.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		putStatus("STATUS", this.status);		
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
    	if (preferences != null)
    	{
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null)
    		{
    			editor.putString(key, status.name());
    			// commit updates the preferences synchronously on the worker thread, so the new
    			// status can be read before any broadcast that follows.
    			editor.commit();
    		}
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread as soon as the intent arrives, not after queued
				// work. The cancel intent is still queued by super.onStartCommand and reaches
				// onHandleIntent, which does nothing with it.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// stopSelf leads to onDestroy, which again cancels any pending or running loader
				// or expander, except that a loader is left alone during a save.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio623125_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);   				
			
		broadcastManager.sendBroadcast(broadcast);
	}	
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio623125_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The current status tells receivers which stage failed or was cancelled, since every
		// error shares the single BROADCAST_ERROR action.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());   				
			
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
					
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist, or a null or empty filename, fails at once without touching the loader
    	// field.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}
    	
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field with one that wraps the playlist. The SAVING status set
		// just above keeps onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
			
		try 
		{
			loader.save(this, filename);
				
			// If everything went ok, update the status.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);				
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
}
