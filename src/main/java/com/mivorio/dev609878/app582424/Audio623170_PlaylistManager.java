/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the in-memory playlist from string-array resources, and saving it back to a
 * file. onHandleIntent dispatches on the action string and records each stage with setStatus,
 * which keeps it in a field and in a private SharedPreferences entry that the static readStatus
 * helpers let other components query. The current playlist sits in a static field shared by every
 * instance; broadcastLoaded and broadcastExpanded replace it, while expand and save read it.
 * Outcomes reach listeners as local broadcasts, and a CANCEL intent is acted on in onStartCommand.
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

public class Audio623170_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * it is never reset, so once set, every later LOAD or EXPAND handled by this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the most recent loader from either loadPlaylist or savePlaylist, so onDestroy and
	 * onStartCommand can mark it CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and broadcastNotLoaded send its
	 * name, and onDestroy reads it to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE work on whatever
	 * broadcastLoaded, broadcastExpanded or setLoadedPlaylist stored here last.
	 */
	private static Playlist loadedPlaylist = null;
	
	public Audio623170_PlaylistManager() {
		super("Audio623170_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent addressed to this service; with the max age put as 0, loadPlaylist
	 * reads the file whatever its age, whereas a LOAD intent lacking that extra gets the 24-hour
	 * default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.action.LOAD", null, context, Audio623170_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper sends through this manager, so it has to be set here, before any
		// intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load unless the playlist is being saved; always cancel a running expansion
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.action.LOAD".equals(action)) {
				// Status is written before the filename is checked, so readStatus briefly reports
				// LOADING even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
				// Example: a file stamped 25 hours (90000000 ms) before the load exceeds 86400000
				// and comes back STALE, with no playlist.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 86400000 = 24 hrs
				// A null or empty filename is reported as ERROR_LOADING without touching the loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loading finishes, so a cancelled load is
					// reported as CANCELLED_LOADING even if a playlist was read, and that playlist
					// is then not stored in loadedPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							// Reached when loadPlaylist returned null without cancellation; the
							// status it set, such as STALE or NOT_FOUND, travels with this
							// broadcast.
							broadcastNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the shared playlist from an earlier load; with none, the request ends
				// as ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// The four ids name string-array resources holding per-track data; each extra
					// defaults to 0 when absent.
					int filesId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, since it is not equal to the empty
					// string; savePlaylist then reports ERROR_SAVING for it.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the image and stub fields from the source
							// playlist, then builds a new playlist from the four arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.imageUrl = playlist.imageUrl;
								expander.stubImages = playlist.stubImages;
								expander.stubIcons = playlist.stubIcons;
								expander.stubIconsSmallest = playlist.stubIconsSmallest;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expansion wins over a built result: the
					// expanded playlist is dropped and loadedPlaylist keeps the unexpanded one.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcastExpanded replaces loadedPlaylist with the expanded playlist; a
						// requested save then writes it and moves the status on from EXPANDED to
						// SAVING and SAVED.
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever loadedPlaylist holds; savePlaylist covers a null playlist
				// or empty filename, and the SAVING status keeps onDestroy from cancelling the
				// write.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread while onHandleIntent may still be busy on the worker thread, which
	 * is why the cancel is applied here; the CANCEL intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ends the service; onDestroy then cancels again any loader still reading or
				// writing, unless a save is under way, and any expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so any component with a context can ask, not only this service;
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both SAVING and EXPANDING count as saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been written; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, unlike apply, so the status is on disk before the
				// worker thread moves to its next step.
				editor.commit();
			}
		}
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the loader neither was cancelled nor failed and the data is
	 * fresh enough; every other path returns null, leaving STALE, NOT_FOUND or ERROR_LOADING as
	 * the reason, or the earlier status after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load, so time spent reading does not age the data. Example:
				// max age 86400000 and a timestamp 1000 ms before now give age 1000, FRESH; a
				// timestamp after now gives a negative age and STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A non-positive max age disables the staleness check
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
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any loader is
	 * made; otherwise the new loader replaces the field, so onDestroy and onStartCommand see the
	 * save in progress.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Stores the playlist in the shared static field before sending, so receivers of
	 * PLAYLIST_LOADED can fetch it through getLoadedPlaylist; the intent carries only the filename
	 * and id.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra comes from the field, so each caller sets the status first, as all callers
	 * here do.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the status that loadPlaylist left, so receivers can tell why no playlist came back.
	 */
	private void broadcastNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.Audio623170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
}
