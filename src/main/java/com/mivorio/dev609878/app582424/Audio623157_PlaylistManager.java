/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file with Playlist.PlaylistLoader
 * and, if its timestamp is recent enough, stores it as the static current playlist. An expand
 * builds a new playlist from four string-array resources plus the current playlist's metadata,
 * replaces the current playlist, and may then save it. Every step records a PlaylistStatus both in
 * a field and in SharedPreferences, so the static isLoading, isExpanding and isSaving checks can
 * read progress from any component. Cancel requests are handled in onStartCommand on the main
 * thread, setting volatile flags that the worker checks once its current step returns.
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

public class Audio623157_PlaylistManager extends IntentService
{
	/**
	 * These action strings select a branch in onHandleIntent, except the cancel action, which is
	 * matched earlier in onStartCommand.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623157.PlaylistManager.broadcast.ERROR";
		
	// Current playlist
	private static Playlist currentPlaylist;
	
	// Loads and saves playlist files
	private volatile Playlist.PlaylistLoader loader;
	
	// Class for expanding the playlist from a resource stringarray
	private volatile Playlist.PlaylistExpander expander;
	
	// Whether loading or expanding has been cancelled
	private volatile boolean cancelled;
	
	// For sending local broadcasts to other components in the application
	private LocalBroadcastManager broadcaster;
	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio623157_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio623157_PlaylistManager");
	}	
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any file that reads without failure
	 * is accepted. An intent without this extra gets the one-day default in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD_PLAYLIST, null, context, Audio623157_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE, 0L );
		return intent;		
	}
	
	
	/**
	 * Returns the playlist only when it is read and fresh, otherwise null. The status it sets
	 * tells callers why, and onHandleIntent forwards that status in the not-loaded broadcast.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if ( loader != null )
		{
			try
			{
				// The time is taken before loading, so the age is measured against the moment the
				// request started rather than after a slow read.
				long now = System.currentTimeMillis();
				loader.load( this, filename );
				
				// Check loader not cancelled or errored
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Work out the age of the playlist
					long age = now - loader.timestamp;
					// Example: with maxAge 86400000 and a file stamped two hours earlier, age is
					// 7200000, which is within the limit, so the playlist is FRESH. A timestamp in
					// the future gives a negative age, which counts as STALE unless maxAge is zero
					// or less.
					if ( maxAge <= 0 || ( age >= 0 && age <= maxAge ) )
					{	
						playlist = loader.readPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// The audio service is told here, before onHandleIntent runs its
						// cancellation check.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus( PlaylistStatus.STALE );
				}
				else if ( loader.hasFailed() )
				{
					// A loader that was cancelled without failing leaves the status at LOADING,
					// and onHandleIntent then reports the cancellation.
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it. It lets a missing file be told apart from a read error.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e)
			{
				e.printStackTrace();				
				setStatus( PlaylistStatus.ERROR_LOADING );
			}	
		}
		
		return playlist;
	}


	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN if none was ever stored. valueOf
	 * throws if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFIX, Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) ); 
		return status;
	}


	private static final String PREFIX = "com.mivorio.dev609878.app582424.Audio623157.PlaylistManager";
	/**
	 * Adds a trailing dot, unlike PREFIX itself, which is used bare as the preferences file name.
	 */
	public static String getPrefix()
	{
		return PREFIX + ".";
	}

	
	/**
	 * Static, so the playlist is shared by every instance of this service in the process, and it
	 * is not persisted.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast, and so does an IOException. Only a save that completes sets SAVED and sends the
	 * saved broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		boolean saved = false;
		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null )
			{
				try
				{
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					saved = true;
					broadcastPlaylistSaved( filename );
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if ( !saved )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}		
	}


	/**
	 * Writes the field, which is used in broadcasts and onDestroy, and the preferences, which the
	 * static status queries read.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatus( "STATUS", status );		
	}


	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process see it. The
	 * broadcaster is set in onCreate before any intent is handled.
	 */
	private void broadcastPlaylistSaved( String filename )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );		
		broadcaster.sendBroadcast( broadcastIntent );
	}


	private void saveStatus( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( PREFIX, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( key, status.name() );
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries the status field so receivers can tell which kind of error or cancellation
		// occurred. Filename and id are added only when non-null.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcaster.sendBroadcast( broadcastIntent );
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		boolean expanding = false;
		PlaylistStatus status = getStatus( context );
		if ( status == PlaylistStatus.EXPANDING )
		{
			expanding = true;
		}
		return expanding;
	}	

	static boolean isLoading( ContextWrapper context )
	{
		boolean loading = false;
		PlaylistStatus status = getStatus( context );
		// EXPANDING also counts as loading here.
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
		{
			loading = true;
		}
		return loading;
	}	
	
	static boolean isSaving( ContextWrapper context )
	{
		boolean saving = false;
		PlaylistStatus status = getStatus( context );
		// EXPANDING also counts as saving, since an expand may end with a save.
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
		{
			saving = true;
		}
		return saving;
	}	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcaster is always ready when
		// results are sent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Only cancel loading if not saving
		if ( status != PlaylistStatus.SAVING )
		{		
			// If loader exists and is currently loading or parsing then set to cancelled
			if ( loader != null )
			{
				if ( loader.isReading() || loader.isRunning() )
				{
					// The state is set directly. The worker sees it through loader.isCancelled
					// after load returns, and then reports CANCELLED_LOADING.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}	
			}
		}
			
		// If expander exists and is currently expanding then set cancelled
		if ( expander != null )
		{
			if ( expander.isPending() || expander.isRunning() )
			{
				expander.cancel();
			}				
		}	
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
	
			if ( ACTION_LOAD_PLAYLIST.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// When the extra is absent, the default of 86400000 ms is 24 × 60 × 60 × 1000, or
				// one day.
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE, 86400000L );
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{	
					Playlist playlist = loadPlaylist( filename, maxAge );
					
					// Check not cancelled before broadcasting
					if ( cancelled || ( ( loader != null) && (loader.isCancelled()) ) || ((this.expander != null) && (this.expander.isCancelled())) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The current playlist is replaced before broadcasting, so receivers
							// that call getCurrentPlaylist get the new one.
							setCurrentPlaylist( playlist );
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// At this point the status is NOT_FOUND, STALE or ERROR_LOADING, as set by
						// loadPlaylist.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcaster.sendBroadcast( broadcastIntent );
					}
				}	
			}	
			else if ( ACTION_EXPAND_PLAYLIST.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				Playlist playlist = getCurrentPlaylist();
				if ( playlist != null )
				{
					String playlistId = playlist.id;
					// Each resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so senders must supply
					// all four ids.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descrsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A save happens only if the extra is true and the filename is not empty. A
					// null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					
					// Check not cancelled before expanding playlist
					Playlist expandedPlaylist = null;
					// The cancelled flag is checked only here, before any resources are read, and
					// the handler returns without further work.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					// If the base playlist is null then it was not loaded or expanded earlier
					else if ( playlist != null )
					{
						final Resources res = getResources();
						if ( res != null )
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
							if ( expander != null )
							{	
								// Load the stringarray resources containing the playlist items and expand using them
								String[] locations = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descrs = res.getStringArray( descrsResId );
								String[] types = res.getStringArray( typesResId );
								// The expander is built from only the id and title, so the
								// remaining metadata is copied from the base playlist.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand( locations, titles, descrs, types ).build();
							}	
						}
					}
					
					// Check not cancelled before broadcasting
					if ( ( expander != null) && (expander.isCancelled()) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					
					else if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded(playlist);
						
						if ( expandedPlaylist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The expanded playlist replaces the base playlist as the current one
							// before receivers are told.
							setCurrentPlaylist( expandedPlaylist );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}
						
						if ( save )
						{
							// Saving runs after the expanded broadcast. Its own status, SAVED or
							// ERROR_SAVING, then replaces EXPANDED.
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					// There is no current playlist, so a successful load must come before any
					// expand request.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}	
			else if ( ACTION_SAVE_PLAYLIST.equals( action ) )
			{	
				// Reads whatever playlist is current at this moment, whether it was loaded or
				// expanded.
				setStatus( PlaylistStatus.SAVING );
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlist, filename );
			}	
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because queued intents would wait behind
			// the job still running in onHandleIntent.
			if ( ACTION_CANCEL_PLAYLIST.equals( action ) )
			{
				cancelled = true;
				
				if ( loader != null )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if ( expander != null )
					expander.cancel();
				
				// Stopping leads to onDestroy, which repeats the loader and expander cancellation.
				stopSelf();
			}
		}
		// The intent still goes to IntentService, which queues it. onHandleIntent has no branch
		// for the cancel action, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
