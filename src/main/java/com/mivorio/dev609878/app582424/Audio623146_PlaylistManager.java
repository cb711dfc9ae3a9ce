/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast whose action is ACTION_PREFIX plus a BROADCAST_ name.
 * Every step records a PlaylistStatus both in the status field and in private shared preferences,
 * so the static helpers can query progress from any context. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which later expand and save requests read. A cancel request is
 * handled in onStartCommand on the main thread, which sets the volatile flag and task states that
 * the worker thread checks after each step.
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

public class Audio623146_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names here are suffixes, and intents and receivers must prepend
	 * ACTION_PREFIX; extra keys are used as they stand.
	 */
	static final String KEY_STATUS = "STATUS",
			PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623146.PlaylistManager",
			ACTION_SAVE = "action.SAVE",
			ACTION_LOAD = "action.LOAD",
			ACTION_EXPAND = "action.EXPAND",
			ACTION_CANCEL = "action.CANCEL",
			BROADCAST_LOADED = "broadcast.PLAYLIST_LOADED",
			BROADCAST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_EXPANDED = "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = "broadcast.ERROR",
			EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";

	private static String ACTION_PREFIX;
	/**
	 * Static, so it is shared across service instances and threads; it is set by the loaded and
	 * expanded broadcasts and by setCurrentPlaylist, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class clears it, so it lasts for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and broadcastNotLoaded
	 * send its name as EXTRA_STATUS, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	static {
		ACTION_PREFIX = "com.mivorio.dev609878.app582424.Audio623146.PlaylistManager.";
	}

	public Audio623146_PlaylistManager()
	{
		super("Audio623146_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a maximum age of zero, which loadPlaylist treats as accepting a
	 * saved playlist however old; without this extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PREFIX + ACTION_LOAD, null,
				context, Audio623146_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,
				filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns the read playlist only when the loader finishes without cancel or failure and the
	 * saved timestamp is young enough. Otherwise it returns null with the status set to STALE,
	 * NOT_FOUND or ERROR_LOADING, or left at LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		this.loadTask = new Playlist.PlaylistLoader();
		// Stays null on success and when the loader reports cancelled. In those cases the status
		// set earlier is kept.
		PlaylistStatus status = null;

		if (this.loadTask != null)
		{
			try
			{
				// Taken before load, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				this.loadTask.load(this,
						filename);

				if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed())
				{
					// Example: with the one-day default of 86400000 and a timestamp 3600000 ms
					// before now, timePassed is 3600000 and the playlist is read; a timestamp
					// later than now gives a negative value and STALE.
					long timePassed = now - this.loadTask.timestamp;
					// a non-positive maximum age accepts a saved playlist of any age
					if (maxAgeInMillisecs <= 0 || timePassed >= 0 && timePassed <= maxAgeInMillisecs)
					{
						playlist = this.loadTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						status = PlaylistStatus.STALE;
					}
				}
				else if (this.loadTask.hasFailed())
				{
					status = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			if (status != null)
			{
				setStatus(status);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so callers outside the service see the latest value even when no
	 * service is running; returns UNKNOWN when nothing is stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING, and an IOException from save falls through to the same path; success sets
	 * SAVED and returns first.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saving uses the loader type, built around the playlist, and stores it in loadTask;
			// onDestroy does not mark it cancelled while the status is SAVING.
			this.loadTask = new Playlist.PlaylistLoader(playlist);

			if (this.loadTask != null)
			{
				try
				{
					this.loadTask.save(this,
							filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,
				null);
	}

	/**
	 * Must run before any broadcast that reports a status, since those send the field's name
	 * rather than a parameter.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(KEY_STATUS,
				status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(String key,
							 PlaylistStatus status)
	{
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread; its boolean result is
				// ignored.
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name, so receivers can tell which stage failed or was
	 * cancelled; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename,
								String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they report whatever the last request wrote, not
	 * the state of a particular service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled; every broadcast method sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled, but not while the status is SAVING, so a
		// save in progress through loadTask is left alone.
		if (status != PlaylistStatus.SAVING && this.loadTask != null &&
			(this.loadTask.isPending() || this.loadTask.isRunning()))
		{
			this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning()))
		{
			this.expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((ACTION_PREFIX + ACTION_LOAD).equals(action))
			{
				// LOADING is written first, so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// Cancellation can come from the flag or from either task's state set by
					// onStartCommand; any of them turns the outcome into CANCELLED_LOADING, even
					// when a playlist was read.
					if (!this.cancelled && (this.loadTask == null || !this.loadTask.isCancelled()) &&
							(this.expandTask == null || !this.expandTask.isCancelled()))
					{
						if (playlist != null)
						{
							broadcastLoaded(filename,
									playlist);
						}
						else
						{
							// playlist is null here; the broadcast carries the status that
							// loadPlaylist left, such as STALE or NOT_FOUND.
							broadcastNotLoaded(filename,
									playlist);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,
							null);
					}
				}
				else
				{
					// A missing or empty filename fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,
							null);
				}
			}
			else if ((ACTION_PREFIX + ACTION_EXPAND).equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio623146_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String oldPlaylistID = null;

				if (playlist != null)
				{
					oldPlaylistID = playlist.id;
					final int filesIndicesResID =
							intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesIndicesResID =
							intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsIndicesResID =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesIndicesResID =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename still requests
					// a save, which savePlaylist then rejects with ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);

					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The expander starts from the current playlist's ID and title, and
							// the assignments below copy its artist, image URL, album and genre
							// onto it.
							this.expandTask = new Playlist.
									PlaylistExpander(playlist.id,
											playlist.title);

							if (this.expandTask != null)
							{
								String[] fileIndices =
										res.getStringArray(filesIndicesResID);
								String[] titleIndices =
										res.getStringArray(titlesIndicesResID);
								String[] descriptionIndices =
										res.getStringArray(descriptionsIndicesResID);
								String[] trackTypeIndices =
										res.getStringArray(trackTypesIndicesResID);
								this.expandTask.artist = playlist.artist;
								this.expandTask.imageUrl = playlist.imageUrl;
								this.expandTask.album = playlist.album;
								this.expandTask.genre = playlist.genre;
								// The four string arrays are passed to expand in this order:
								// files, titles, descriptions, track types.
								expandedPlaylist = this.expandTask.expand(
										fileIndices,
										titleIndices,
										descriptionIndices,
										trackTypeIndices).build();
							}
						}
					}

					// Checked before the result, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (this.expandTask != null && this.expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								oldPlaylistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							// broadcastExpanded replaces currentPlaylist with the expanded one,
							// and its intent carries only the new ID.
							broadcastExpanded(oldPlaylistID,
									expandedPlaylist);
						}

						if (saveAfterExpanding)
						{
							// Runs after currentPlaylist was replaced, so the SAVED or error
							// broadcast from the save follows the expanded broadcast.
							savePlaylist(expandedPlaylist,
									filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								oldPlaylistID);
					}
				}
				else
				{
					// Reached when there is no current playlist, so oldPlaylistID is still null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
						oldPlaylistID);
				}
			}
			else if ((ACTION_PREFIX + ACTION_SAVE).equals(action))
			{
				// savePlaylist sets SAVING again. The save uses whatever currentPlaylist holds,
				// which is null until a load or expand succeeds or setCurrentPlaylist is called.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio623146_PlaylistManager.getCurrentPlaylist();
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if ((ACTION_PREFIX + ACTION_CANCEL).equals(action))
			{

			}
		}
	}

	/**
	 * Stores the playlist as current before sending, so a receiver calling getCurrentPlaylist sees
	 * it; a null playlist sends nothing.
	 */
	private void broadcastLoaded(String filename,
								 Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX +
					BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME,
					filename);
			intent.putExtra(EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename,
									Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX +
				BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,
				status.name());
		intent.putExtra(EXTRA_FILENAME,
				filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(String oldPlaylistID,
								   Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX +
				BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As in broadcastLoaded, currentPlaylist is updated before the broadcast goes out.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID,
				playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, whose cancel branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((ACTION_PREFIX + ACTION_CANCEL).equals(action))
			{
				this.cancelled = true;

				if (this.loadTask != null)
				{
					this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expandTask != null)
				{
					this.expandTask.cancel();
				}

				// stopSelf leads to onDestroy, which checks the same two tasks again.
				stopSelf();

			}
		}

		return super.onStartCommand(intent,
				flags,
				startId);
	}
}
