/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which expand and save then read, so a successful load must come
 * first. Every state change goes through setStatus, which also writes it to private
 * SharedPreferences so readStatus and the is* helpers can report progress to other components.
 * Cancel requests act in onStartCommand on the main thread by flagging the volatile cancelled,
 * loader and expander fields that the worker thread checks.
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
 * Background asynchronous playlist manager
 */
public class Audio623171_PlaylistManager extends IntentService {
    /**
     * Request actions are matched in onStartCommand and onHandleIntent; the broadcast actions
     * below are what receivers register for, each result carrying EXTRA_STATUS, EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID as the branch allows.
     */
    static final String ACTION_LOAD   = "com.mivorio.dev609878.app582424.Audio623171.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623171.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.mivorio.dev609878.app582424.Audio623171.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623171.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ACTION_LOADED   = "com.mivorio.dev609878.app582424.Audio623171.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_EXPANDED = "com.mivorio.dev609878.app582424.Audio623171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_SAVED    = "com.mivorio.dev609878.app582424.Audio623171.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR        = "com.mivorio.dev609878.app582424.Audio623171.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME                   = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID               = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID              = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS      = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both touch this and the loader and expander fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled; // to cancel as soon as possible
	/**
	 * Static, so it outlives each service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist; load and expand broadcasts carry only the id, and
	 * receivers fetch the playlist here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

    public Audio623171_PlaylistManager() {
        super("Audio623171_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist read the file whatever its timestamp, instead of the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio623171_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so only receivers in the same
		// process see them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, before the intent is queued, because onHandleIntent runs
			// queued intents in order and would only reach it after the current work finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // A day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Any of the three cancel signals wins over a result, so a playlist read before
				// cancellation is dropped and a CANCELLED_LOADING error is broadcast instead.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent so a receiver calling
						// getCurrentPlaylist already sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null playlist without cancellation sends NOT_LOADED with the status
					// loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING, so receivers
					// can tell the causes apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
				// one the outer else reports ERROR_EXPANDING with no id.
				Playlist existingPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (existingPlaylist != null) {
					String playlistId = existingPlaylist.id;
					// All four array resource ids must be supplied, since each is passed to
					// getStringArray below and 0 is only the absent-extra default.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist still
					// runs and reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					}
					else if (existingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before expanding so a concurrent cancel from
							// onStartCommand can reach this expander.
							playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.artist = existingPlaylist.artist;
								playlistExpander.imageUrl = existingPlaylist.imageUrl;
								playlistExpander.album = existingPlaylist.album;
								playlistExpander.genre = existingPlaylist.genre;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion, since
						// currentPlaylist is only replaced further down.
						AudioService.onPlaylistExpanded(existingPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving happens after the EXPANDED broadcast, so status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if it is
				// null.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * Returns null on cancel, failure, missing file or a stale timestamp, and sets a status for
	 * each except cancel; only the FRESH path reads the playlist and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the age compares against when the request started.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist; // Cancelled or failed
                }

				long diff = timeNow - playlistLoader.timestamp;
				// With maxAge 86400000 and a timestamp one hour old, diff is 3600000, within
				// range, so the file is read; a timestamp in the future gives a negative diff and
				// the playlist is treated as STALE.
				boolean needsToLoad = maxAgeMilliseconds <= 0 || (diff >= 0 && diff <= maxAgeMilliseconds);
				if (!needsToLoad) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
     * Errors are broadcast with the filename only, since the playlist may be null here.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loading loader in the field, so onDestroy's SAVING check keys off
            // status rather than on which loader this is.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Only broadcast if the save was successful
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev609878.app582424.Audio623171.PlaylistManager";
    /**
     * Preference file names strip the trailing dot from this prefix, e.g. the constant plus "."
     * becomes the constant again.
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFERENCES + ".";
    }

    /**
     * status is read at send time, so callers set the status first and the broadcast carries it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every transition is both kept in memory for broadcasts and written under the key "STATUS"
     * for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must open the same preferences file that saveStatus writes, hence the identical name
		// derivation.
		SharedPreferences prefs   = wrapper.getSharedPreferences(getPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as saving as well as loading, so isLoading and isSaving are both true
		// during an expand.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs   = getSharedPreferences(getPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the following
				// broadcast is sent.
				edit.commit();
			}
		}
	}
}
