/*
 * Runs playlist loading, expanding and saving as queued work on one background worker, driven by
 * intents with the LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both
 * in a field and in shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can report progress from any context. Results go out as local broadcasts
 * whose actions start with ACTION_BASE. The latest loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE work on, so a LOAD must succeed (or setLoadedPlaylist be called)
 * before either has a playlist to use. CANCEL is acted on in onStartCommand rather than on the
 * worker.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev609878.app582424.Playlist.PlaylistExpander;
import com.mivorio.dev609878.app582424.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623113_PlaylistManager extends IntentService
{
	/**
	 * Prefix of each outgoing broadcast action, which appends "broadcast." and an event name, e.g.
	 * ACTION_BASE + "broadcast.PLAYLIST_SAVED"; the four incoming actions share this prefix too.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev609878.app582424.Audio623113.PlaylistManager.";

	private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623113.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623113.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623113.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623113.PlaylistManager.action.CANCEL";

	/**
	 * Preferences file holding the last status under PREF_STATUS_TAG, stored as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623113.PlaylistManager";
	private static final String PREF_STATUS_TAG = "STATUS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read by LOAD; a value of zero or less turns off the age check in loadPlaylist, and an absent
	 * extra means DEFAULT_MAX_AGE_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * One day: 1000 ms × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; onDestroy reads status to decide whether a save is under way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND work on this
	 * instance is reported as cancelled once it reaches the cancellation checks.
	 */
	private volatile boolean cancelled;

	/**
	 * The current job's loader and expander are kept in fields so CANCEL and onDestroy, running on
	 * the main thread, can reach them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and the load and
	 * expand broadcasts set it before sending.
	 */
	private static Playlist loadedPlaylist;

	public Audio623113_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio623113_PlaylistManager");
	}

	/**
	 * Max age 0 means the loaded playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio623113_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished and the stored copy is young enough;
	 * otherwise returns null, leaving the reason in status for broadcastPlaylistNotLoaded.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
	{
		Playlist retval = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so time spent loading doesn't count toward the playlist's
				// age.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);
				// If the loader is cancelled, the status stays as the caller set it; if it has
				// failed, the status becomes ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long playlistAge = now - loader.timestamp;
					// With the default max age of 86,400,000 ms, a timestamp 25 hours old gives an
					// age of 90,000,000 ms and is STALE; a timestamp later than now gives a
					// negative age and is also STALE unless max age is zero or less.
					if ((maxAgeMillisecs <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillisecs)))
					{
						retval = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(retval);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retval;
	}

	/**
	 * Reads the persisted status, so it works from any component without a handle on the running
	 * service; returns UNKNOWN when nothing was ever written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS_TAG))
			{
				// Enum.valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Lets receivers build intent filters from the same prefix the broadcasts use.
	 */
	public static String getActionPrefix()
	{ 
		return ACTION_BASE; 
	}

	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Writes the playlist to fileName and reports SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING with an ERROR broadcast on null or empty input or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// Set before the write so onDestroy sees SAVING and lets the save finish.
		setStatus(PlaylistStatus.SAVING);

		// Replaces the current loader, so a CANCEL arriving now targets this save.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Every status change goes through here, keeping the field and the stored copy in step.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS_TAG, status);
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending so a receiver calling getLoadedPlaylist gets the playlist whose id
		// is in the intent.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
		// receivers can tell why no playlist came.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(final String tag, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(tag, status.name());
				// commit writes synchronously, so readStatus called right after setStatus returns
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_BASE + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed, e.g. ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

    static Playlist getLoadedPlaylist() 
    { 
    	return loadedPlaylist; 
    }

	/**
	 * These helpers compare the persisted status, so they reflect the last step recorded, which
	 * may come from an earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained here because broadcasts are sent only from onHandleIntent, which runs after
		// onCreate.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// Cancel unfinished work, but let a save in progress complete
		//
		final boolean cancelLoader = (status != PlaylistStatus.SAVING) && 
			(loader != null) && ((loader.isPending() || loader.isRunning()));
		if (cancelLoader)
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) 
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
				// Recorded before the file name is checked, so isLoadingOrExpanding is true for
				// the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((fileName == null) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}					
				else
				{
					final Playlist playlist = loadPlaylist(fileName, maxAge);

					// Checked after loading because CANCEL can arrive on the main thread while
					// loadPlaylist runs; the job then ends as CANCELLED_LOADING even if a playlist
					// was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					if (playlist != null)
					{
						broadcastPlaylistLoaded(fileName, playlist);
					}
					else
					{
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist from the last load or expansion; without one the job ends
				// as ERROR_EXPANDING with no file name or id.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// Each extra names a string-array resource; absent extras read as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

					final Playlist expandedPlaylist;
					if (cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist == null)
					{
						expandedPlaylist = null;
					}
					else
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the loaded playlist's id and title and is
							// given its author, image URL, album and genre before the four
							// resource arrays are expanded.
							this.expander = new PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.author = playlist.author;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.album = playlist.album;
								this.expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}		
						}
						else
						{
							expandedPlaylist = null;
						}		
					}

					// Cancellation is checked first, so a CANCEL during expand reports
					// CANCELLED_EXPANDING even if expand returned a playlist.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// The EXPANDED broadcast goes out before the optional save, which then
						// moves status on to SAVING and SAVED or ERROR_SAVING and sends its own
						// broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						broadcastPlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, fileName);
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
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and turns a null loadedPlaylist or a null or
				// empty file name into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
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
				// Handled here on the main thread because IntentService runs queued intents one at
				// a time on its worker, so a CANCEL reaching onHandleIntent would only arrive
				// after the job it should stop.
				this.cancelled = true;
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf with no start id stops the service, which leads to onDestroy.
				stopSelf();
			}
		}
		// super still queues the intent, CANCEL included, and onHandleIntent does nothing with
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
