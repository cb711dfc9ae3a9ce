/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and keeps the latest loaded playlist in one static field shared with callers. Each step
 * writes its status to a volatile field and to private SharedPreferences, so the static isX and
 * loadStatus helpers can query it without a service instance. Results go out as local broadcasts
 * that carry the status name, filename and playlist id. A cancel intent is caught in
 * onStartCommand on the main thread, before it is queued, so it can flag and cancel the active
 * loader or expander while another intent is still being handled.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev609878.app582424.Playlist.PlaylistExpander;
import com.mivorio.dev609878.app582424.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623151_PlaylistManager extends IntentService {
	
	/**
	 * Status is stored under this preferences file and key so other components can read it after
	 * the service has stopped.
	 */
	private static final String PREFS = "com.mivorio.dev609878.app582424.Audio623151.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Broadcast action strings start with this same text followed by "broadcast.", so getPrefix
	 * lets receivers build them.
	 */
	private static final String PREFIX = "com.mivorio.dev609878.app582424.Audio623151.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/** Load intent extras **/
	private static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager." + "extra.";
	/**
	 * Extras use EXTRA_PREFIX, which lacks the Audio623151 segment, so senders and receivers must
	 * use these keys and not PREFIX.
	 */
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; if the extra is missing,
	 * one day is used.
	 */
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** Expand intent extras **/
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the FILENAME extra is an empty string.
	 */
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Cancel flag */
	private volatile boolean cancelled = false;

	/** Latest status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Help for broadcast of status events */
	private LocalBroadcastManager broadcastManager;

	/** Playlist loader */
	private volatile PlaylistLoader loader;
	
	/** Playlist expander */
	private volatile PlaylistExpander expander;
	
	/** Latest loaded playlist **/
	private static Playlist loadedPlaylist;

	/** Returns the prefix of this service's actions and broadcasts */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Reads the stored status rather than the field, so any component holding a context can call
	 * it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not an enum name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) 
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/** Returns a load intent that accepts the saved playlist whatever its age */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 means loadPlaylist accepts the file whatever its timestamp.
		Intent intent = new Intent (ACTION_LOAD, null, context, Audio623151_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public Audio623151_PlaylistManager() {
		super("Audio623151_PlaylistManager");
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must exist before onHandleIntent runs, because every branch there
		// ends in a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be inside onHandleIntent, which is why
		// cancelled, loader and expander are volatile.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) 
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
		
	}

	@Override
	public void onDestroy() {
		// Stop the loader unless a save is in progress, and stop the expander
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Called whenever an intent is delivered to this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a bad filename replaces it
				// with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// The default maximum age is 24 × 3600 × 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24l * 3600l * 1000l);
				
				Playlist playlist = null;
				// A null or empty filename sends an error broadcast without a filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Check for cancellations
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// The check comes after loadPlaylist returns, so a cancelled run overwrites
					// the status loadPlaylist set and sends no loaded broadcast, which leaves
					// loadedPlaylist unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null playlist covers stale, missing and failed files, and the not-loaded
				// broadcast carries the status that loadPlaylist set so receivers can tell these
				// cases apart.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String loadedPlaylistId = null;
				Playlist expandedPlaylist = null;
				
				// Expansion works only on a playlist already stored by a load broadcast or by
				// setLoadedPlaylist, and it reads that playlist once into a local.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) 
					loadedPlaylistId = playlist.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Missing resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String expansionFilename = intent.getStringExtra(FILENAME);
				// An empty filename turns off saving. A null filename does not, but savePlaylist
				// then reports ERROR_SAVING.
				boolean saveExpandedPlaylist = ("".equals(expansionFilename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

				// Check for cancellations
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				
				if(playlist != null && playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field so onStartCommand and onDestroy can
						// cancel it while expand is running, and it takes the loaded playlist's
						// id, title and metadata.
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {						
							final String[] files = resources.getStringArray(filesResId);
							final String[] nonEncodedTitles = resources.getStringArray(titlesResId);
							final String[] nonEncodedDescriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.location = playlist.location;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							// The four arrays are passed in this order: files, titles,
							// descriptions, track types.
							expandedPlaylist = expander.expand(files, nonEncodedTitles, nonEncodedDescriptions, trackTypes).build();
						}
					}
				}
				
				// Check for cancellations
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					// EXPANDED is set before any save, so the save step then moves the status on
					// to SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						// broadcastPlaylistExpanded also replaces loadedPlaylist with the expanded
						// playlist, so a later SAVE or EXPAND works on it.
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					// If the user chose to save the expanded playlist then save here
					if (saveExpandedPlaylist) {
						// Saving follows the broadcast, so receivers get PLAYLIST_EXPANDED before
						// PLAYLIST_SAVED.
						savePlaylist(expandedPlaylist, expansionFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever loadedPlaylist holds, and savePlaylist reports ERROR_SAVING
				// if that is null.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Reads the file in two steps, timestamp first and then the full playlist, and returns a
	 * playlist only when the status becomes FRESH. If the loader is cancelled without failing,
	 * null is returned and the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is kept in a field so a cancel on the main thread can reach it.
		loader = new PlaylistLoader();					
		if (loader != null) {
			try {
				final long loadTimeMillisecs = System.currentTimeMillis();
				// Open the saved playlist to read its timestamp
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with a maximum age of 86,400,000 and a file saved 90,000,000 ms
					// before the load, the age exceeds the maximum and the status is STALE; a
					// timestamp in the future gives a negative age and is also STALE.
					final long tooOldFor = loadTimeMillisecs - loader.timestamp;
					// Don't load if playlist is too old
					if (maxAgeMillisecs > 0l && (tooOldFor < 0l || tooOldFor > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {		
						// Now load the full playlist
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused here, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new PlaylistLoader(playlist);					
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Receivers learn which failure or cancel happened from the status name, and the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.Audio623151.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) 
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev609878.app582424.Audio623151.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// On the load path, this is the only place that stores the result in the shared static
			// field.
			loadedPlaylist = playlist;
			intent.putExtra(FILENAME, filename);
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.Audio623151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist set.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev609878.app582424.Audio623151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String savedFilename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev609878.app582424.Audio623151.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, savedFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the in-memory field used by broadcasts and the stored copy read by the static
	 * queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}
	
	private void putStatus(final String prefKey, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The static accessors share loadedPlaylist with code outside the service, and its value
	 * survives across service instances.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
