/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change is written to
 * SharedPreferences, so the static status queries can answer from any context, even when no
 * service instance exists. The last loaded or expanded playlist lives in a static field. A load
 * fills it, an expand builds from it and replaces it, and a save writes it out. Cancel requests
 * arrive on the main thread through onStartCommand and set volatile state that the worker checks
 * after its work.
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

public class Audio623144_PlaylistManager extends IntentService
{
	public Audio623144_PlaylistManager() 
	{
		super("Audio623144_PlaylistManager");
	}
	
	/**
	 * The same prefix builds every action and broadcast name, so receivers must register for the
	 * full composed strings.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev609878.app582424.Audio623144.PlaylistManager.";
	}
	
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public  final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public  final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public  final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public  final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public  final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Extras use a prefix without the "Audio623144." part
	private final static String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * The private preferences file that holds the persisted status; it outlives the service
	 * instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623144.PlaylistManager";
	private static final String KEY_STATUS= "STATUS";
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request; the load and expand branches test it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for a load and is replaced by a new loader on each save, so cancel and
	 * onDestroy act on whichever was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Last loaded or expanded playlist, shared between requests.
	private static Playlist currentPlaylist;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isReading())
				{
					// Set loader.state so that we can cancel.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				// Cancel via the method
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio623144_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * All three queries read the persisted status rather than the instance field, so they work
	 * without a running service.
	 */
	static boolean isExpanding(ContextWrapper serviceContext)
	{
		PlaylistStatus status = readStatus(serviceContext);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper serviceContext)
	{
		PlaylistStatus status = readStatus(serviceContext);
		return ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper serviceContext)
	{
		PlaylistStatus status = readStatus(serviceContext);
		return ((status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper serviceContext)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// Always work out status from SharedPreferences.
		SharedPreferences sp = serviceContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(KEY_STATUS))
			{
				ret = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ret;
	}

	/**
	 * The field is updated first because broadcastError and the not-loaded broadcast read it
	 * directly.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Set the status and store in SharedPreferences
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Audio623144_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio623144_PlaylistManager.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a reader of the preferences sees the new status before any
	 * broadcast that follows setStatus.
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status rides along, so a receiver can tell, for example, CANCELLED_LOADING from
	 * ERROR_LOADING.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only
	 * applies when maxAgeMillisecs > 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio623144_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// 
			// ACTION_LOAD 
			// 
		   
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
		   			
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		   			    broadcastError(filename, null);
		   			}
					else if (playlist != null)
					{
						// Broadcast the loaded playlist
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			   	            
									// Stored before the broadcast is sent, so a receiver that
									// calls getCurrentPlaylist sees the new playlist.
									currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			   	            localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast that we didn't load the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		   	            // Status holds STALE, NOT_FOUND or ERROR_LOADING, including when the
		   	            // loader failed without an exception.
		   	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		   	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		   	            localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			   	else
				{
					// A null or empty filename is reported as ERROR_LOADING without trying to
					// load.
					setStatus(PlaylistStatus.ERROR_LOADING);
		   			broadcastError(filename, null);
				}
			}
			   
			// 
			// ACTION_EXPAND 
			// 
		   
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field; expansion always starts from the last
				// loaded or expanded playlist.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					// The intent must supply all four string-array resource ids; the default of 0
					// names no resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final Playlist newPlaylist;
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					if (cancelled)
					{
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		   	            broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The id and title come from the current playlist, and the metadata
							// fields copied below carry over, so the expanded playlist keeps the
							// same identity.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null)
							{
		 						final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.copyright = currentPlaylist.copyright;
		
								newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
							else
							{
								newPlaylist = null;
							}
						}
						else
						{
							newPlaylist = null;
						}
					}
					else
					{
						newPlaylist = null;
					}
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING whatever expand returned.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		   	            broadcastError(null, playlistId);
		   			}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the static field is
						// replaced, and it receives the playlist that was expanded.
						AudioService.onPlaylistExpanded(currentPlaylist);
						// Broadcast the expanded playlist
						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		   	            	Audio623144_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		   	            	localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker pass, so its SAVED or ERROR_SAVING
						// status replaces EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	   		             broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		   
			// 
			// ACTION_SAVE 
			// 
		   
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist handles a null current playlist or filename by reporting
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			   
			// 
			// ACTION_CANCEL 
			// 
		   
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is acted on here because onStartCommand runs at once on the main thread,
			// while onHandleIntent would only see the intent after the current request ends. The
			// intent is still passed to super, so it is queued and later reaches the empty
			// ACTION_CANCEL branch.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which signals the loader and expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time the load takes is not counted in
				// the playlist's age.
				long utcTimeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING here; onHandleIntent then sees
				// loader.isCancelled and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// FAIL
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				else
				{
					// Example: with a one-day limit, a file stamped two hours ago gives 7,200,000
					// ms and loads. A timestamp in the future gives a negative age and is treated
					// as stale.
					long playlistAge = utcTimeNow - loader.timestamp;
					if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						// FRESH is set only after readPlaylist returns; if it throws IOException,
						// the status becomes ERROR_LOADING instead.
						Playlist playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * On success, sets SAVED and broadcasts the filename. On rejected input or an IOException,
	 * falls through to ERROR_SAVING plus an error broadcast that includes the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field with one built around the playlist, so a later
			// cancel or onDestroy acts on this saver.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that we have saved the playlist
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				 ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
