/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each phase is recorded
 * as a PlaylistStatus, both in a volatile field and in private SharedPreferences, and each outcome
 * is reported through LocalBroadcastManager. Static helpers build load intents and read the stored
 * status back, so other components can check progress without a reference to the service. The
 * loaded or expanded playlist is kept in a static field that callers read with getCurrentPlaylist.
 * Expanding and saving both work on that field, so a load or setCurrentPlaylist must come first. A
 * cancel intent is handled on the main thread in onStartCommand, which flags the live loader or
 * expander so the worker sees the cancellation once its call returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio623161_PlaylistManager extends IntentService {
    /**
     * Also the source of PREFS_NAME, which is this string without its trailing dot.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev609878.app582424.Audio623161.PlaylistManager.";
    // Intent extras use a prefix without the "Audio623161" part
    private static final String EXTRA_PREFIX = "com.mivorio.dev609878.app582424.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String PREF_KEY_STATUS = "STATUS";
    
    /**
     * 86,400,000 ms. This is the default maximum age when a LOAD intent carries no
     * MAX_AGE_MILLISECS extra.
     */
    private static final long ONE_DAY_IN_MILLISECS = 60 * 60 * 24 * 1000; //60 sec * 60 min * 24 hrs * 1000 millisecs
    
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * One preferences file holds the single STATUS key, which both setStatus and the static
     * readers use.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    
    /**
     * Static so the playlist outlives a single service instance. It is replaced after a fresh
     * load, after an expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

    /**
     * Returns a playlist only when it loads and is fresh enough. Otherwise it returns null and
     * leaves the status as STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
    	        loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// A maximum age of 0 turns the check off. For example, with a maximum of
					// 86,400,000 and a timestamp two days old, the age is 172,800,000, which
					// exceeds the maximum, so the result is STALE and null. A negative age,
					// meaning a timestamp in the future, also counts as stale.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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

    public Audio623161_PlaylistManager() {
        super("Audio623161_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Puts 0 as the maximum age, so a load started this way never reports STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio623161_PlaylistManager.class);
        i.putExtra(FILENAME, filename);
        i.putExtra(MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws if the stored text is not an enum
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Repeats readStatus's lookup. Any status read from preferences may lag the service's
     * in-memory field only between the field write and the commit.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
	public void onCreate() {
    	super.onCreate();
		// Must be set before any broadcast is sent. onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(FILENAME);
            	final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
            	// A null filename yields an ERROR broadcast with no FILENAME extra, because
            	// sendErrorBroadcast skips null values.
            	if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// Cancellation is checked only after the load call returns. A cancelled load
            	// therefore broadcasts ERROR with CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
            	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
            		return;
            	}
            	if (playlist != null) {
    				if (playlist != null) {
    					Intent i = new Intent();
    					i.setAction(PLAYLIST_LOADED);
    					i.addCategory(Intent.CATEGORY_DEFAULT);
    					// Replaced before the broadcast, so receivers calling getCurrentPlaylist
    					// see the new playlist.
    					currentPlaylist = playlist;
    					i.putExtra(FILENAME, filename);
    					i.putExtra(PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(i);
    				}
            	} else {
    				Intent i = new Intent();
    				i.setAction(PLAYLIST_NOT_LOADED);
    				i.addCategory(Intent.CATEGORY_DEFAULT);
    				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
    				i.putExtra(STATUS, status.name());
    				i.putExtra(FILENAME, filename);
    				broadcastManager.sendBroadcast(i);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = playlist.id;
            	// A missing extra gives 0 here. Each extra must name a string-array resource for
            	// the getStringArray calls below.
            	final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(FILENAME);
            	// A null filename passes this test. savePlaylist then rejects it, ending with
            	// ERROR_SAVING after the EXPANDED broadcast.
            	final boolean  saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            	// Catches a cancel that arrived before this intent reached the worker.
            	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else {
            		Resources res = getResources();
            		if (res != null) {
            			// The expander is only given the id and title, so the remaining metadata
            			// is copied from the source playlist below.
            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            		    if (expander != null) {
            	        	String[] files = res.getStringArray(filesResId);
            				String[] titles = res.getStringArray(titlesResId);
            				String[] descriptions = res.getStringArray(descriptionsResId);
            				String[] trackTypes = res.getStringArray(trackTypesResId);
            				expander.description = playlist.description;
            				expander.imageUrl = playlist.imageUrl;
            				expander.author = playlist.author;
            				expander.ageGroup = playlist.ageGroup;
            				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            			}
            		}
				}
            	// The expander may be cancelled from the main thread during expand. That is
            	// detected only afterwards, and the built result is discarded.
            	if ((expander != null) && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		sendErrorBroadcast(null, playlistId);
            		return;
            	}
            	if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the playlist as it was before expansion. The variable
            		// switches to the expanded one on the next line.
            		AudioService.onPlaylistExpanded(playlist);
            		playlist = expandedPlaylist;
    				if (playlist != null) {
    					Intent i = new Intent();
    					i.setAction(PLAYLIST_EXPANDED);
    					i.addCategory(Intent.CATEGORY_DEFAULT);
    					currentPlaylist = playlist;
    					i.putExtra(PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(i);
    				}
        			if (saveAfterExpanding) {
						// Overwrites the EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
            	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
            	
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// Saves whatever playlist is current. If none exists, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Ends with status SAVED and a PLAYLIST_SAVED broadcast on success. Otherwise it ends with
	 * ERROR_SAVING and an ERROR broadcast, which also covers a null playlist or a null or empty
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null)
				&& (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader with one wrapping the playlist to save. onDestroy leaves
			// this loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					// Returning here skips the error path below. An IOException falls through to
					// it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is written before the preferences. Broadcasts read the field, so each one
		// reflects the status just set.
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void saveStatus(String keyStatus, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(keyStatus, status.name());
                // commit writes synchronously, so a later static status read sees the stored
                // value.
                edit.commit();
            }
        }
	}

	private void sendSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the failure status before
	 * calling this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS, status.name());
		if (filename != null) {
			i.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

    /**
     * Cancels the running work immediately, on the main thread. It flags the loader and expander
     * and asks the service to stop. The intent is still passed to super, which queues it, but
     * onHandleIntent takes no action on it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
        	cancelled = true;
        	if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

    	return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader left over from a save is not cancelled while the status is still SAVING, so an
		// in-progress write is not interrupted.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
