/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeps the result
 * in a static slot read through getCurrentPlaylist, and reports each outcome by local broadcast.
 * Every step goes through setStatus, which also writes the status into private SharedPreferences,
 * so readStatus and the is* helpers can query progress from other components without a running
 * service. Cancellation is taken in onStartCommand on the main thread: it sets a flag and marks
 * the live loader or expander cancelled, and onHandleIntent checks those signals after each long
 * call. An expand needs an earlier successful load, because it works on the static playlist.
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

public class Audio623165_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
	private static final String ACTION_SAVE;
	private static final String ACTION_CANCEL;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	private static final String ACTION_PLAYLIST_LOADED;
	private static final String ACTION_PLAYLIST_NOT_LOADED;
	private static final String ACTION_PLAYLIST_EXPANDED;
	private static final String ACTION_PLAYLIST_SAVED;
	private static final String ACTION_ERROR;
	
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String EXTRA_PLAYLIST_ID;
	private static final String EXTRA_STATUS;
	
	/**
	 * Written by the worker thread through setStatus and read on the main thread in onDestroy and
	 * in broadcasts, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Each load or save replaces this loader and each expand replaces the expander, so
	 * onStartCommand and onDestroy can reach the one currently working.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;
    private static final String PREFERENCE_FILENAME;
    private static final String STATUS_KEY;
	/**
	 * Static, so the playlist outlives a single service instance and is what expand and save act
	 * on.
	 */
	private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

	static {
		// This prefix equals the value getPrefix returns, so command actions and broadcast actions
		// share one namespace.
		String prefix = "com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.";
		// Extras use a prefix without the audio module id
		String extraPrefix = "com.mivorio.dev609878.app582424.PlaylistManager.";
		PREFERENCE_FILENAME = "com.mivorio.dev609878.app582424.Audio623165.PlaylistManager";
        ACTION_LOAD = prefix + "action.LOAD";
        ACTION_EXPAND = prefix + "action.EXPAND";
		ACTION_SAVE = prefix + "action.SAVE";
		ACTION_CANCEL = prefix + "action.CANCEL";
        EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
		EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
		ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
		ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
		ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
		ACTION_ERROR = getPrefix() + "broadcast.ERROR";

		EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
		EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
		EXTRA_STATUS = extraPrefix + "extra.STATUS";
        STATUS_KEY = "STATUS";
	}
	
	public Audio623165_PlaylistManager() {
        super("Audio623165_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
	 * this extra falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio623165_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio623165_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio623165_PlaylistManager.PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(Audio623165_PlaylistManager.STATUS_KEY))
		{
			String statusStr = preferences.getString(Audio623165_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio623165_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		if (status == PlaylistStatus.SAVING) {
			return true;
		}
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Receivers match on the broadcast actions built from this prefix, so it must stay equal to
	 * the prefix in the static block.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev609878.app582424.Audio623165.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio623165_PlaylistManager.currentPlaylist = playlist;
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
		// While saving, the loader field holds the saving loader, so it is not marked cancelled; a
		// running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel has to act here because onHandleIntent would only see this intent after the
			// current work finishes; it marks the live workers cancelled and stops the service.
			if (Audio623165_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, a cancel included, and onHandleIntent ignores a
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio623165_PlaylistManager.ACTION_LOAD.equals(action)) { 
				// LOADING is stored before the work starts so that isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(Audio623165_PlaylistManager.EXTRA_FILENAME);
                // defaults to 24 hours
                final long maxAgeMillis = intent.getLongExtra(Audio623165_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				final Playlist playlist;
				
				// A null or empty path ends with ERROR_LOADING and an error broadcast, without
				// creating a loader.
				if (filePath != null && !"".equals(filePath)) {
					playlist = loadPlaylist(filePath, maxAgeMillis);
					// Checked after loadPlaylist returns, since a cancel can arrive while the file
					// is being read; any of the three signals reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}
				
				// A null playlist here means loadPlaylist chose STALE, NOT_FOUND or ERROR_LOADING,
				// and that status goes out in EXTRA_STATUS so receivers can tell the cases apart.
				if (playlist != null) {
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so a receiver calling
						// getCurrentPlaylist already gets the new one.
						Audio623165_PlaylistManager.currentPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_FILENAME, filePath);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
				else {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, filePath);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			}
			else if (Audio623165_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the playlist from an earlier load; with none, the status
				// becomes ERROR_EXPANDING and the error broadcast carries no id.
				Playlist currentPlaylist = Audio623165_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = currentPlaylist.id;
				// All four ids must name string-array resources; the default of 0 names none, and
				// getStringArray in expandPlaylist would then throw Resources.NotFoundException.
				final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilePath = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty path disables saving; a null path keeps the flag, and savePlaylist then
				// ends with ERROR_SAVING.
				if ("".equals(saveFilePath)) {
					saveAfterExpanding = false;
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					playlist = expandPlaylist(resFilesId, resTitlesId, resDescriptionsId, resTrackTypesId, currentPlaylist);
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the playlist as it was before expansion, since the
					// static field is only replaced below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio623165_PlaylistManager.currentPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					// Saving runs after the expanded broadcast, so the final stored status is
					// SAVED or ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveFilePath);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (Audio623165_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = Audio623165_PlaylistManager.currentPlaylist;
				final String filePath = intent.getStringExtra(Audio623165_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlistToSave, filePath);
			}
			else if (Audio623165_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Builds a new expander from the current playlist's id and title and copies its description,
	 * image URL, author and link. The four resource arrays are then passed to expand as parallel
	 * lists. The expander is kept in a field so a cancel can reach it while expand runs. Returns
	 * null when there is no current playlist or no Resources.
	 */
	private Playlist expandPlaylist(int resFilesId, int resTitlesId, int resDescriptionsId, int resTrackTypesId, Playlist currentPlaylist) {
		Playlist playlist = null;
		if (currentPlaylist != null) {
			Resources resources = getResources();
			if (resources != null) {
				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
				if (expander != null) {
					String[] files = resources.getStringArray(resFilesId);
					String[] titles = resources.getStringArray(resTitlesId);
					String[] descriptions = resources.getStringArray(resDescriptionsId);
					String[] trackTypes = resources.getStringArray(resTrackTypesId);
					expander.description = currentPlaylist.description;
                    expander.imageUrl = currentPlaylist.imageUrl;
                    expander.author = currentPlaylist.author;
                    expander.link = currentPlaylist.link;
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return playlist;
	}

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable, and the status set here
     * tells these apart. On cancel the status stays LOADING; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load.
                final long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filePath);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long playlistAgeMillis = currentTimeMillis - loader.timestamp;
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms old, the age
                    // exceeds the limit and the result is STALE; a timestamp in the future gives a
                    // negative age, which is also STALE; a max age of 0 skips this test.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        // The playlist is only read once the age test passes, and FRESH is set
                        // after a successful read.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

	/**
	 * Success returns early after SAVED and its broadcast. A null playlist, a null or empty path,
	 * or an IOException all fall through to the single ERROR_SAVING path at the end.
	 */
	private void savePlaylist(Playlist playlistToSave, String filePath) {
		if (playlistToSave != null) {
			if (filePath != null && !"".equals(filePath)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlistToSave);
				if (loader != null) {
					try {
						loader.save(this, filePath);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filePath);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(Audio623165_PlaylistManager.PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The field feeds the broadcasts, and the stored copy feeds the static status queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		this.storeStatus(Audio623165_PlaylistManager.STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String resourceName) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, resourceName);
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so receivers can tell a cancel from a failure; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String resourceName, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(ACTION_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (resourceName != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, resourceName);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}
}
