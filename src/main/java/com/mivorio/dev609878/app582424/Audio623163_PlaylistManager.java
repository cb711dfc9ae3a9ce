/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) one
 * request at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. LOAD, EXPAND and SAVE are queued to onHandleIntent, while CANCEL is acted on at once
 * in onStartCommand by setting volatile fields that the worker thread checks. The static
 * currentPlaylist links the steps: successful load and expand broadcasts set it, EXPAND and SAVE
 * read it, so a load or setCurrentPlaylist must come first. Every status change is stored in
 * shared preferences, which the static is/read helpers query from other components.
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

public class Audio623163_PlaylistManager extends IntentService {

	/**
	 * Actions of outgoing broadcasts; listeners tell outcomes apart by these and read the
	 * FILENAME, PLAYLIST_ID or STATUS extras each one carries.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.broadcast.ERROR";
	/**
	 * Actions accepted from callers; only LOAD, EXPAND, SAVE and CANCEL are dispatched.
	 */
	private static final String LOAD = "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.action.LOAD";
	private static final String CANCEL = "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.action.CANCEL";
	private static final String EXPAND = "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.action.SAVE";
	private static final String MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
	private static final String STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Single key in the PREFS_NAME preferences file, holding the name of the last PlaylistStatus
	 * set.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager";

	/**
	 * Static so the playlist outlives a service instance, since an IntentService stops itself once
	 * its queue is empty and a later request gets a new instance.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel in-flight work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set it is never cleared in this instance, so any later LOAD or EXPAND handled by the
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio623163_PlaylistManager() {
		super("Audio623163_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only compares ages when
	 * the limit is above zero.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio623163_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here rather than queued for onHandleIntent
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING			// Saving must be allowed to complete
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// Intents built without this extra get 86400000 ms, i.e. 24 hours, as the
				// staleness limit.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading, so a playlist that did load is still discarded and
					// reported as CANCELLED_LOADING if a cancel arrived meanwhile.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The broadcast carries the status loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken into a local so a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through expansion.
				final Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String unexpandedPlaylistId = unexpandedPlaylist.id;
					// All four array IDs must be supplied; a missing one stays 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					boolean saveAfterExpanding = false;
					// The save flag is honoured only with a non-empty filename; savePlaylist still
					// turns a null filename into ERROR_SAVING.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if (unexpandedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (expander != null) {
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copies art, icon and host fields so the expanded playlist
									// keeps the presentation of the one it replaces.
									expander.albumArtResourceId = unexpandedPlaylist.albumArtResourceId;
									expander.customTabIconResId = unexpandedPlaylist.customTabIconResId;
									expander.defaultAlbumResourceId = unexpandedPlaylist.defaultAlbumResourceId;
									expander.hostInfo = unexpandedPlaylist.hostInfo;
									expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is tested before success so a finished expansion is dropped if
					// cancel() was called during it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded playlist before the broadcast below
						// replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING rather than
				// throwing.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * The new loader is stored in the field so CANCEL and onDestroy can reach it. The request time
	 * is taken before load, and age is measured from loader.timestamp: with a limit of 86400000
	 * and a timestamp 90000000 ms older, the age exceeds the limit and STALE is set without
	 * reading; a negative age, from a timestamp later than the request, is also STALE. A cancelled
	 * but not failed load leaves status at LOADING and returns null, and onHandleIntent then
	 * reports the cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeLimitMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long requestTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillisecs = (requestTimeMillisecs - loader.timestamp);
					if (maxAgeLimitMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeLimitMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader with one wrapping the playlist; while status is SAVING, onDestroy leaves
	 * it running. A null playlist, empty filename or IOException all end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean serialized = false;
		if (playlist != null
				&& filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					serialized = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (serialized) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// currentPlaylist is set before sending so receivers calling getCurrentPlaylist get this
		// playlist.
		currentPlaylist = playlist;

		intent.putExtra(FILENAME, filename);
		intent.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, letting receivers tell a stale file from a missing
		// or unreadable one.
		intent.putExtra(STATUS, status.name());
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;

		intent.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist ID are added only when non-null, so receivers must allow for either
	 * extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shared prefix of the action and broadcast names.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev609878.app582424.Audio623163.PlaylistManager.";
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPref != null) {
			final SharedPreferences.Editor prefsEd = sharedPref.edit();
			if (prefsEd != null) {
				prefsEd.putString(key, status.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value is passed to valueOf, which
	 * needs an exact PlaylistStatus name, as setStatus always writes.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio623163_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		final boolean playlistIsFresh = (status == PlaylistStatus.EXPANDING);
		return playlistIsFresh;
	}

	/**
	 * True while loading or expanding, so callers treat an expansion in progress as loading too.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		final boolean playlistIsFresh = (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
		return playlistIsFresh;
	}

	/**
	 * Also true during EXPANDING, as well as during SAVING.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		final boolean playlistIsFresh = (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
		return playlistIsFresh;
	}

	/**
	 * Reads the static without synchronisation; the value may change as the worker thread sends
	 * load or expand broadcasts.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
