/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to in-process listeners by local broadcast. A load reads a
 * playlist file through a Playlist.PlaylistLoader, checks its age and stores the result in the
 * static currentPlaylist. An expand builds a larger playlist from four string-array resources
 * around that current playlist, and can save it afterwards. A save writes currentPlaylist to a
 * file. Each setStatus call keeps the status in a field and also writes it to private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it from other
 * components.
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
 * An {@link IntentService} subclass for processing background data for the playlist for the app.
 * <p/>
 */
public class Audio623148_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the last status under STATUS_KEY.
	 */
	static private final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev609878.app582424.Audio623148.PlaylistManager";
	public static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.";
	public static final String STATUS_KEY = "STATUS";
	public static final String BROADCAST_PREFIX = "com.mivorio.dev609878.app582424.Audio623148.PlaylistManager.broadcast.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623148.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623148.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623148.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623148.PlaylistManager.action.CANCEL";

	/**
	 * Written on the worker thread but read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and not cleared anywhere in this class, so once set it makes
	 * later loads and expands on the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * accepting it regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio623148_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
		return intent;
	}

	public Audio623148_PlaylistManager() {
		super("Audio623148_PlaylistManager");
	}

	static public String getPrefix() {
		return "com.mivorio.dev609878.app582424.Audio623148.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Counts EXPANDING as loading too; isSaving below does the same, since an expand may end by
	 * saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus cachedStatus = readStatus(context);
		return cachedStatus == PlaylistStatus.LOADING || cachedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus cachedStatus = readStatus(context);
		return cachedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus cachedStatus = readStatus(context);
		return cachedStatus == PlaylistStatus.SAVING || cachedStatus == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus cachedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing is stored yet; a stored name must match a PlaylistStatus
		// constant or valueOf throws IllegalArgumentException.
		if( statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
			String statusName = statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			cachedStatus = PlaylistStatus.valueOf(statusName);
		}
		return cachedStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts sent through this manager reach only receivers registered in the same
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loads and expands in progress if we're being killed locally.

		// If we're saving when force quit, then finish saving before getting destroyed.
		if( status != PlaylistStatus.SAVING) {
			// The loader is left alone while SAVING because during a save this field holds the
			// PlaylistLoader doing the write.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if( expander != null) {
			if( expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand, save and cancel actions in the background.
	 *
	 * @param intent the {@link Intent} to execute.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, that is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				Playlist playlist = null;
				// A null or empty name ends with ERROR_LOADING and an error broadcast; the empty
				// name is attached only because it is non-null.
				if( filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// Cancellation is checked after loading returns, so a cancelled load discards any
				// playlist it read; an expander cancelled earlier on this instance also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					if (playlist != null) {

						if (playlist != null) {
							Intent eventIntent = new Intent();
							eventIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							eventIntent.putExtra(EXTRA_FILENAME, filename);
							eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(eventIntent);
						}
					} else {
						Intent eventIntent = new Intent();
						eventIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						eventIntent.putExtra(EXTRA_STATUS, status.name());
						eventIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(eventIntent);
					}
				}

			} else if( ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistResult = null;
				// Expands whatever an earlier load or setCurrentPlaylist left; with none the
				// request ends as ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;

				String playlistId = playlist != null ? playlist.id : null;
				boolean saveAfterExpanding = false;

				if( playlist != null) {
					// All four ids must be supplied: the default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

					if( cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs so onStartCommand can cancel
							// it mid-run.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								playlistResult = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel wins over a result that was built anyway.
					if( expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if( playlistResult != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion; playlistResult
						// replaces currentPlaylist just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlistResult != null) {
							Intent eventIntent = new Intent();
							eventIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistResult;
							eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlistResult.id);
							broadcastManager.sendBroadcast(eventIntent);
						}

						// The save runs on this same worker thread, so status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlistResult, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}

			} else if( ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Because IntentService handles intents in order, a save queued after a load or
				// expand sees their result here.
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, filename);

			} else if( ACTION_CANCEL.equals(action)) {
				// Nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy; super still queues it, which is why its onHandleIntent
		// branch is empty.
		if( intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if( expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so load time is not counted. With the one-day
				// default and a timestamp 90000000 ms before now, age exceeds the limit and the
				// result is STALE with null returned; a timestamp later than now gives negative
				// age and STALE unless the limit is zero or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips writing and falls through to the
		// ERROR_SAVING report below.
		if( playlistToSave == null || filename == null || "".equals(filename)) {
			// We failed
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which together with SAVING status keeps onDestroy from
			// cancelling the write.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					sendSavedBroadcast(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if( !saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * sendErrorBroadcast reads the status field, so callers set the status before sending an
	 * error.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent eventIntent = new Intent();
		eventIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
		eventIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(eventIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent eventIntent = new Intent();
		eventIntent.setAction(BROADCAST_ERROR);
		eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
		eventIntent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null) {
			eventIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null) {
			eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(eventIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences statusPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if( statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if( editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
}
