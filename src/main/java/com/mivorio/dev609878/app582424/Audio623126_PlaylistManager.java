/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. Every step records a status both in a volatile field and in
 * private SharedPreferences, so other components can query it through the static helpers without
 * binding. A successful load or expansion replaces the static current playlist. Expand and save
 * work on that playlist, so it must first be set by a load or by setCurrentPlaylist; otherwise
 * they end in ERROR_EXPANDING or ERROR_SAVING. Cancel intents are acted on in onStartCommand,
 * which runs on the main thread while onHandleIntent may still be busy.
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

public class Audio623126_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread. Every error broadcast reports this value, so
	 * callers must set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent in onStartCommand; onHandleIntent checks it after a load and before
	 * an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance; a successful load or expansion replaces it
	 * and getCurrentPlaylist returns it.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.mivorio.dev609878.app582424.Audio623126.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623126.PlaylistManager";

	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * This prefix lacks the segment used in ACTION_PREFIX, so callers must use the EXTRA constants
	 * rather than rebuild the keys from the action prefix.
	 */
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev609878.app582424.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String PREF_STATUS = "STATUS";

	public Audio623126_PlaylistManager() {
		super("Audio623126_PlaylistManager");
	}

	/**
	 * Sets max age to 0, which turns off the staleness check in loadPlaylist; an intent without
	 * this extra gets one day (86400000 ms) in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio623126_PlaylistManager.class);
		intent.putExtra(Audio623126_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio623126_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
	 * A cancelled loader leaves the status as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long now = 0;
		long timestamp = 0;
		long ageInMillis = 0;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				now = System.currentTimeMillis();
				this.loader.load(this, filename);

				// if loading stopped due to cancellation or an error break here
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				timestamp = this.loader.timestamp;

				// For example, with max age 86400000 and now minus timestamp equal to 90000000,
				// the playlist is STALE and is never read. A negative age, meaning the file's
				// timestamp lies in the future, is also treated as stale.
				if (maxAgeMillisecs > 0) {
					ageInMillis = now - timestamp;

					if (ageInMillis < 0 || ageInMillis > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				// The playlist is read only after the age check passes; AudioService is told
				// before onHandleIntent sends its broadcast.
				playlist = this.loader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, and an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast, whose filename may be null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this loader, but onDestroy leaves it
			// alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the persisted status, so any component with a context can see the service's last
	 * state. valueOf throws if the stored string is not a current enum name; putStatus only writes
	 * enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio623126_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the new status is on disk before any broadcast that follows,
	 * and receivers calling getStatus see it.
	 */
	private void putStatus(final String pref_status, PlaylistStatus status) {
		final SharedPreferences preferences =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(pref_status, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
		// onCreate guarantees that.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null &&
					(this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null &&
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = null;
				long maxAgeMillSecs = 0;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillSecs);

					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if loadPlaylist returned a playlist or left another status.
					if (cancelled ||
							(this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					} else if (playlist != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so a receiver that
						// calls getCurrentPlaylist gets the new one.
						Audio623126_PlaylistManager.currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = Audio623126_PlaylistManager.currentPlaylist;
				String id = null;
				Resources resources = null;

				if (currentPlaylist != null) {
					id = currentPlaylist.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = null;
					boolean saveAfterExpanding = false;

					// Each id defaults to 0, and Resources.getStringArray throws for an id that
					// does not exist, so callers must supply all four array ids.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, so the save flag is still read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					} else {
						saveAfterExpanding = false;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							this.expander =
									new Playlist.PlaylistExpander(currentPlaylist.id,
											currentPlaylist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist, so the expanded
								// playlist keeps its artist, album, image and genre.
								this.expander.artist = currentPlaylist.artist;
								this.expander.album = currentPlaylist.album;
								this.expander.imageUrl = currentPlaylist.imageUrl;
								this.expander.genre = currentPlaylist.genre;
								playlist =
										this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio623126_PlaylistManager.currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING, so the final persisted status reflects the save.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored even when savePlaylist will reject its arguments, so a reader
				// may briefly see SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio623126_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread when the intent arrives, so it can cancel work that
			// onHandleIntent is still doing. The intent is still passed to super and queued, and
			// onHandleIntent does nothing with it. stopSelf then leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
}
