/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is sent as a local broadcast and recorded as a status in SharedPreferences. A LOAD
 * reads the file through a PlaylistLoader and rejects it as stale by its timestamp. An EXPAND
 * builds a new playlist from the static loaded playlist plus four string-array resources and can
 * save the result, and a SAVE writes the static playlist. CANCEL is acted on in onStartCommand on
 * the main thread by flagging the running loader or expander.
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

public class Audio623147_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; it is replaced after a successful load or
	 * expansion and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist; // the one playlist that has been loaded
	/**
	 * In-memory copy of the last status, volatile because onDestroy and onStartCommand read it on
	 * the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile so that a cancel from the main thread reaches the same object the worker thread is
	 * using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request in onStartCommand, and checked by the worker after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;

	// for local broadcasts
	private LocalBroadcastManager broadcastManager;

	public Audio623147_PlaylistManager()
	{
		super("Audio623147_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
	 * old it is; the one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new android.content.Intent("com.mivorio.dev609878.app582424.Audio623147.PlaylistManager.action.LOAD", null, context, Audio623147_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the load was cancelled.
	 * The reason is left in status, except for a cancel, which sets nothing here and is detected
	 * by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before the load so that the age is measured against the start of the
				// request.
				long loadTime = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillis = loadTime - loader.timestamp;
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before
					// loadTime, the age is 90000000, so the result is STALE; a timestamp later
					// than loadTime gives a negative age, which is also STALE.
					if ((maxAgeMilliSecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						newPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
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
		}

		return newPlaylist;
	}

	static public String getActionPrefix()
	{
		return "com.mivorio.dev609878.app582424.Audio623147.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Audio623147_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Every failing path (null playlist, null or empty file name, or an IOException) ends in
	 * ERROR_SAVING and an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile)
	{
		if ((playlist != null) && (playlistFile != null) && !"".equals(playlistFile))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, playlistFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFile);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after it sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev609878.app582424.Audio623147.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step; broadcastError and PLAYLIST_NOT_LOADED read the
	 * field, so set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		saveStatus("STATUS", playlistStatus);
	}

	/**
	 * Reads the persisted status, so any component can check progress without the service
	 * instance; with no stored value it yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623147.PlaylistManager", MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS"))
		{
			String name = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(name);
		}

		return playlistStatus;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// pass the data in the intent
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name, plus the file name and playlist id when each is non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// pass the data in the intent
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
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
		// A save in progress is left to finish, while any pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to this
	 * same IntentService, but it will not hold up anything else.
	 *
	 * @param intent the request
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev609878.app582424.Audio623147.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before the file name is checked, so LOADING is visible to readStatus while
				// the load runs.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");

				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L); // load if > one day old

				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading, so a CANCEL that arrived during the load suppresses
					// the success broadcast even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						// just report the cancellation and do not broadcast the loaded playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							// broadcast the successful playlist load
							final android.content.Intent bcastIntent = new Intent();
							bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// keep the loaded playlist available to others
							loadedPlaylist = playlist;

							// pass the data in the intent
							bcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
							bcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						return;
					}

					// broadcast that no playlist could be loaded, with the current status
					final android.content.Intent bcastIntent = new Intent();
					bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING. A loader error that throws no exception also sets ERROR_LOADING.
					bcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
					bcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(bcastIntent);
					return;
				}
				// A null or empty file name ends here without any load being attempted.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else if ("com.mivorio.dev609878.app582424.Audio623147.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Resources resources;
				// Expands the playlist from the last load or expansion; with none, the request
				// ends with ERROR_EXPANDING in the final else.
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null)
				{
					String expandedPlaylistId = playlist.id;

					// get the resource IDs for usePlaylist items in the file
					int filesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveExpandedPlaylist = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// if the expansion has been cancelled return
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					// get the string arrays holding the details of the usePlaylist items
					else if (((playlist != null) && ((resources = getResources()) != null)))
					{
						String[] filesArray, titlesArray, descriptionArray, trackTypeArray;
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (expander != null)
						{
							filesArray = resources.getStringArray(filesResId);
							titlesArray = resources.getStringArray(titlesResId);
							descriptionArray = resources.getStringArray(descriptionsResId);
							trackTypeArray = resources.getStringArray(trackTypesResId);

							expander.description = playlist.description;
							expander.album = playlist.album;
							expander.artist = playlist.artist;
							expander.imageUrl = playlist.imageUrl;
							// Title, description, album, artist and image are copied from the
							// source playlist, while the tracks come from the four arrays.
							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionArray, trackTypeArray).build();
						}
					}
					// The expander can be cancelled from onStartCommand while expand runs.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}

					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							// broadcast the successful expanded playlist
							final android.content.Intent bcastIntent = new Intent();
							bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// keep the loaded playlist available to others
							loadedPlaylist = expandedPlaylist;

							// pass the data in the intent
							bcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						// The save runs after the expanded playlist has been stored and broadcast,
						// so a failed save sends a second broadcast, an error.
						if (saveExpandedPlaylist)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					// the playlist could not be expanded
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev609878.app582424.Audio623147.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whichever playlist is currently held statically; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev609878.app582424.Audio623147.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here because onStartCommand runs on the main thread at once, whereas requests to
		// onHandleIntent wait behind the one in progress.
		if ((intent != null) && "com.mivorio.dev609878.app582424.Audio623147.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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
			stopSelf();
		}
		// The CANCEL intent is still queued to onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
