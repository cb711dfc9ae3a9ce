/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A successful load or expand stores its result in
 * the static sCurrentPlaylist, and expand and save then work on that playlist, so one of those two
 * steps, or setCurrentPlaylist, must come before them. Every status change is written to private
 * SharedPreferences, so the static helpers can read the progress from any ContextWrapper. A cancel
 * intent is handled on the main thread in onStartCommand by setting volatile flags that the worker
 * checks after each step.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623128_PlaylistManager extends IntentService {
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_BASE = getActionPrefix() + "action.";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	/**
	 * Shared by every instance and read by the static helpers; replaced only after a successful
	 * load or expand.
	 */
	private static Playlist sCurrentPlaylist;

	private android.support.v4.content.LocalBroadcastManager mBroadcaster;
	/**
	 * Volatile because the main thread cancels these while the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader mStore;
	private volatile Playlist.PlaylistExpander mBuilder;
	/**
	 * Also persisted through setStatus; broadcastError and the not-loaded broadcast send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile boolean mCancelled;

	public Audio623128_PlaylistManager() {
		super("Audio623128_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtain instance of the local broadcast manager
		mBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Cancel runs here, before the intent is queued, so that it reaches work already in
			// progress. The cancel intent is still passed on to super and reaches onHandleIntent,
			// which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (null != mStore) {
					mStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != mBuilder) {
					mBuilder.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so that a running save can finish; only loads
		// still running or pending are flagged as cancelled.
		if (mStatus != PlaylistStatus.SAVING && mStore != null
				&& (mStore.isRunning() || mStore.isPending())) {
			mStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (null != mBuilder) {
			if (mBuilder.isRunning() || mBuilder.isPending()) {
				mBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the default age limit is one day: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still thrown away once a cancel has arrived.
					if (mCancelled
							|| (mStore != null
							&& mStore.isCancelled())
							|| (mBuilder != null
							&& mBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (null != playlist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sCurrentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							mBroadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null playlist without an exception means the file was stale, failed or
						// not found; mStatus tells the receiver which of these applied.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						mBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// The four ids default to 0, so the caller must supply valid string-array
					// resource ids for the arrays read below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off save-after-expand. A null name still reads the
					// extra, and savePlaylist then rejects the null with ERROR_SAVING.
					final boolean saveAfterExpanded = ("".equals(fileName)
							? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist newPlaylist = null;
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (null != playlist) {
							final Resources resources = getResources();
							if (null != resources) {
								mBuilder = new Playlist.PlaylistExpander(playlist.id,
										playlist.title);
								if (null != mBuilder) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									mBuilder.imageUrl = playlist.imageUrl;
									mBuilder.link = playlist.link;
									mBuilder.album = playlist.album;
									mBuilder.description = playlist.description;
									newPlaylist = mBuilder.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// The expander's own cancel flag wins over a built playlist, so a cancel that
					// arrives during expand is reported as CANCELLED_EXPANDING and nothing is
					// stored.
					if (null != mBuilder && mBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != newPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (null != newPlaylist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sCurrentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							mBroadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanded) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and passed the age check. Otherwise it returns null
	 * and leaves the reason in mStatus.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		try {
			Playlist playlist = null;
			mStore = new Playlist.PlaylistLoader();
			if (null != mStore) {
				// The clock is read before load, so the time spent reading the file is not counted
				// in the playlist's age.
				final long currentTimeMilliseconds = System.currentTimeMillis();
				mStore.load(this, fileName);
				if (mStore.isCancelled() || mStore.hasFailed()) {
					// A cancelled load sets no status here, because onHandleIntent sets
					// CANCELLED_LOADING itself.
					if (!mStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long ageMilliseconds = currentTimeMilliseconds - mStore.timestamp;
					// A limit of 0 or less turns the check off, which is what createLoadIntent
					// asks for. Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms
					// old, the file is STALE. A timestamp in the future gives a negative age and
					// is also STALE.
					if (maxAgeMilliSecs > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = mStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			return playlist;
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// A new loader is wrapped around the playlist and replaces mStore, so onDestroy and cancel
		// from then on see the save and not the earlier load.
		mStore = new Playlist.PlaylistLoader(playlist);
		if (null != mStore) {
			try {
				mStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * The field lets this instance read its status quickly, and the stored copy lets other
	 * components read it.
	 */
	private void setStatus(final PlaylistStatus status) {
		mStatus = status;
		putStatus("STATUS", status);
	}

	static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences store = getSharedPreferences("com.mivorio.dev609878.app582424.Audio623128.PlaylistManager", MODE_PRIVATE);
		if (null != store) {
			final SharedPreferences.Editor editor = store.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (null != fileName) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		mBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * A method rather than a constant, so the static action names declared above it can use it
	 * during class initialisation.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev609878.app582424.Audio623128.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences store = context.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623128.PlaylistManager", Context.MODE_PRIVATE);
		if (null != store && store.contains("STATUS")) {
			status = PlaylistStatus.valueOf(store.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Lets other code seed the playlist that a later expand or save will use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		sCurrentPlaylist = playlist;
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	private static final String EXTRA_BASE = "com.mivorio.dev609878.app582424.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio623128_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the staleness check, so a load started through this method
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * This key, the titles, descriptions and track-types keys below, and the save flag are read in
	 * the expand branch of onHandleIntent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
}
