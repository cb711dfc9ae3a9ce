package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * High-level manager of {@link com.mivorio.dev609878.app582424.Playlist} objects. Clients start
 * this service with intents that tell the manager to load, expand, or save playlists and the
 * manager broadcasts back when those actions have been completed. The method
 * {@link #getActionPrefix()} returns the String prefix for all actions defined herein.
 *
 * Only ONE playlist is current at a time; {@link #getCurrentPlaylist()} returns it, if there is
 * one. Attempting to expand or save a playlist when there is no current playlist is an error.
 */
public class Audio623139_PlaylistManager extends IntentService {
	private static final String TAG_NAME = Audio623139_PlaylistManager.class.getSimpleName();

	/** The application package. */
	static final String APP_PACKAGE = "com.mivorio.dev609878.app582424";
	/**
	 * Mirrors the status last written to SharedPreferences. It is volatile because onDestroy reads
	 * it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* ======================================================================================
	START - incoming intents
	====================================================================================== */
	/**
	 * Load playlist from a file, but only if not too old, defined below.
	 *
	 * Extras: {@link #EXTRA_FILENAME} - REQUIRED file from which to load the playlist.
	 *      {@link #EXTRA_MAX_AGE_MILLISECS} - optional age of the playlist beyond which it should
	 *      be considered stale. Default is one day.
	 */
	private static final String ACTION_LOAD =
	APP_PACKAGE + ".Audio623139.PlaylistManager.action.LOAD";

	/**
	 * Expand the current playlist.
	 * <p>Extras: {@link #EXTRA_FILES_RES_ID} - the String-array resource ID of the array containing
	 * file names.
	 *<br/>{@link #EXTRA_TITLES_RES_ID} - the String-array resource ID of the array containing
	 *titles.
	 *<br/>{@link #EXTRA_DESCRIPTIONS_RES_ID} - the String-array resource ID of the array containing
	 * descriptions
	 *<br/>{@link #EXTRA_TRACK_TYPES_RES_ID} - the String-array resource ID of the array containing
	 * track types.
	 *<br/>{@link #EXTRA_SAVE_AFTER_EXPANDING} - boolean indicating whether to save the expanded
	 *playlist to {@link #EXTRA_FILENAME}.
	 *</p>
	 */
	private static final String ACTION_EXPAND =
	APP_PACKAGE + ".Audio623139.PlaylistManager.action.EXPAND";

	/**
	 * Save the current playlist.
	 * <p>Extras: {@link #EXTRA_FILENAME} - REQUIRED file to save the playlist to.
	 *</p>
	 */
	private static final String ACTION_SAVE =
	APP_PACKAGE + ".Audio623139.PlaylistManager.action.SAVE";

	/**
	 * Cancel the current operation
	 * <p>No extras.
	 *</p>
	 */
	private static final String ACTION_CANCEL =
	APP_PACKAGE + ".Audio623139.PlaylistManager.action.CANCEL";

	/** Extra: File from which to load a playlist. Save a playlist to this. */
	public static final String EXTRA_FILENAME =
	APP_PACKAGE + ".PlaylistManager.extra.FILENAME";

	/** Extra: File name list.
	 *
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_FILES_RES_ID =
	APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";

	/** Extra: Title list
	 *
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TITLES_RES_ID =
	APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";

	/** Extra: Description list
	 *
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
	APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra: Track type list
	 *
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
	APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra: Whether to save the playlist after expanding it. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra: Age of a playlist beyond which it should be considered stale. Default is
	 * one day in milliseconds. A value of 0 means that any age is acceptable.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
	APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/* ======================================================================================
	END - incoming intents
	====================================================================================== */
	/** The loader used by the current load or save operation. */
	private volatile Playlist.PlaylistLoader loader;

	/** The expander used by the current expand operation. */
	private volatile Playlist.PlaylistExpander expander;

	/* ======================================================================================
	START - outgoing broadcast intents
	====================================================================================== */
	/**
	 * Playlist has been loaded
	 * <p>Extras: {@link #EXTRA_FILENAME} - file from which the playlist was loaded.
	 *      {@link #EXTRA_PLAYLIST_ID} - identifier of the loaded playlist.
	 *</p>
	 */
	private static final String ACTION_PLAYLIST_LOADED =
	APP_PACKAGE + ".Audio623139.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * The broadcast intent action for the event that a playlist could NOT be loaded.
	 * <p>Extras: {@link #EXTRA_FILENAME} - file from which to load the playlist.
	 *      {@link #EXTRA_STATUS} - the status when the broadcast was sent.
	 *</p>
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
	APP_PACKAGE + ".Audio623139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Playlist has been expanded.
	 * <p>Extras: {@link #EXTRA_PLAYLIST_ID} - identifier of the expanded playlist.
	 *      </p>
	 */
	private static final String ACTION_PLAYLIST_EXPANDED =
	APP_PACKAGE + ".Audio623139.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Playlist has been saved.
	 * <p>Extras: {@link #EXTRA_FILENAME} - file the playlist was saved to.
	 *      </p>
	 */
	private static final String ACTION_PLAYLIST_SAVED =
	APP_PACKAGE + ".Audio623139.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Any of the other actions failed or was cancelled.
	 * <p>Extras: {@link #EXTRA_STATUS} - the status when the broadcast was sent.
	 *</p>
	 */
	private static final String ACTION_ERROR =
	APP_PACKAGE + ".Audio623139.PlaylistManager.broadcast.ERROR";

	/** STRING extra for the identifier of the playlist operated on. */
	private static final String EXTRA_PLAYLIST_ID =
	APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

	/** STRING extra for the status at the time of the broadcast. */
	private static final String EXTRA_STATUS =
	APP_PACKAGE + ".PlaylistManager.extra.STATUS";

	/* ======================================================================================
	END - outgoing broadcast intents
	====================================================================================== */

	static final String PREFS_PREFIX = APP_PACKAGE + ".Audio623139.";
	/** Name of the shared preferences holding the status. */
	private static final String PREFS_NAME_MANAGER =
			PREFS_PREFIX + "PlaylistManager";

	/** Key for managing the status written to the SharedPreferences. */
	private static final String PREF_KEY_STATUS = "STATUS";

	/** Set when a cancel request arrives. */
	private volatile boolean cancelled;

	/** The single playlist, if any */
	private static Playlist currentPlaylist;

	/** For sending local broadcasts. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The system creates services through this no-argument constructor. TAG_NAME names the
	 * IntentService worker thread.
	 */
	public Audio623139_PlaylistManager() {
		super(TAG_NAME);
	}

	/**
	 * @param filename The source from which to load the playlist.
	 * @return A properly formatted Intent which, when started on {@link Audio623139_PlaylistManager}, will
	 * load a playlist for you.
	 * @see #ACTION_PLAYLIST_LOADED
	 * @see #ACTION_PLAYLIST_NOT_LOADED
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null
		                           , context, Audio623139_PlaylistManager.class);
		intent.putExtra(Audio623139_PlaylistManager.EXTRA_FILENAME, filename);

		// A max age of 0 accepts a playlist of any age.

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Load a playlist called from onHandleIntent.
	 *
	 * @param source The file from which to load the playlist.
	 *
	 * @return playlist Can be null
	 */
	private Playlist loadPlaylist(String source, long maxAgeMillis) {

		// A new loader for each load lets onStartCommand and onDestroy cancel exactly the one in
		// progress.
		this.loader = new Playlist.PlaylistLoader();

		// This becomes NOT_FOUND below when the file is missing. Any other IOException keeps
		// ERROR_LOADING.
		PlaylistStatus exceptionStatus = PlaylistStatus.ERROR_LOADING;

		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// Age is measured from the start of loading, so time spent reading the file does
				// not count towards the limit.
				long loadStartTime = System.currentTimeMillis();
				this.loader.load(this, source);
				// A cancelled or failed load returns null without setting FRESH or STALE.
				// onHandleIntent then checks the cancel flags itself.
				if (this.loader.isCancelled() == false &&
				    this.loader.hasFailed() == false) {

					// Example: with maxAgeMillis 86,400,000 (one day), a file modified 90,000,000
					// ms before the start is stale. A negative age, meaning modified after the
					// start, is also stale. A maxAgeMillis of 0 or less turns the check off.
					long age = loadStartTime - loader.timestamp;
					boolean isStale = ((maxAgeMillis > 0L)
					                   && ((age < 0) || (age > maxAgeMillis)));

					// A stale playlist is not returned, so onHandleIntent reports it through
					// ACTION_PLAYLIST_NOT_LOADED with STALE in EXTRA_STATUS.
					if (isStale) {
						// isStale is true, update status and don't expand.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears only about fresh playlists. currentPlaylist itself is
						// assigned later, in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.isCancelled() == false) {
					setStatus(exceptionStatus);
				}
			} catch(FileNotFoundException e) {
				// This catch must stay ahead of the IOException one. FileNotFoundException is a
				// subclass, so a later catch would be unreachable and fail to compile.
				exceptionStatus = PlaylistStatus.NOT_FOUND;
				setStatus(exceptionStatus);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(exceptionStatus);
			}
		}

		return playlist;
	}

	/** For getting the status from the calling context. */
	static PlaylistStatus readStatus(ContextWrapper context){
		// UNKNOWN is returned when the preferences or the key are absent.
		PlaylistStatus ans = PlaylistStatus.UNKNOWN;

		android.content.SharedPreferences settings =
		context.getSharedPreferences(PREFS_NAME_MANAGER, Context.MODE_PRIVATE);

		/* Don't crash if the preferences are unavailable. */
		if(null != settings && settings.contains(PREF_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant, so renaming a constant breaks reading statuses already
			// saved.
			ans = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS,
			                                                PlaylistStatus.UNKNOWN.name()));
		}
		return ans;
	}

	public static String getActionPrefix(){
		// Every incoming action and outgoing broadcast action starts with this prefix. The EXTRA_
		// keys do not.
		return ACTION_PROLOG;
	}

	static void setCurrentPlaylist(Playlist value){
		// currentPlaylist is static, so it outlives any one service instance and is shared by
		// every caller in the process.
		currentPlaylist = value;
	}

	/** Save the playlist called from onHandleIntent. */
	private void savePlaylist(Playlist playlist, String source) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		boolean ok = true;
		if(playlist == null){
			ok = false;
		}else if((source == null) || "".equals(source)){
			ok = false;
		}

		if(ok){
			// SAVING is stored before the write so that onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				/* An error occurred. */
				return;
			}

			try {
				this.loader.save(this, source);
				// The status is stored before broadcasting, so a receiver reading the preference
				// sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(source);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/* If we reach here, an error occurred, so set appropriate status and broadcast. */
		setStatus(PlaylistStatus.ERROR_SAVING);
		// This comes after setStatus because broadcastError copies the status field into
		// EXTRA_STATUS.
		broadcastError(source, null);
	}

	/** Set the current status and write to SharedPreferences. */
	private void setStatus(PlaylistStatus value){
		// The field is set first, then the preference. Broadcasts read the field; readStatus and
		// the is...() checks read the preference.
		this.status = value;
		this.writeStatusPref(PREF_KEY_STATUS, value);
	}

	/** Prefix of the actions handled and broadcast by this service. */
	private static final String ACTION_PROLOG = APP_PACKAGE + ".Audio623139.PlaylistManager.";

	/** Broadcast saved */
	private void broadcastPlaylistSaved(String source){
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, source);

		this.broadcastManager.sendBroadcast(intent);
	}

	/** If we have a valid sharedPreferences store the value.
	 *
	 * @param key Key for the value to save.
	 * @param value Value
	 */
	private void writeStatusPref(String key, PlaylistStatus value){
		SharedPreferences sharedPreferences =
		getSharedPreferences(PREFS_NAME_MANAGER, Context.MODE_PRIVATE);
		if(null != sharedPreferences){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(null != editor){
				editor.putString(key, value.name());
				// commit() writes synchronously, unlike apply(), so the status is stored before
				// any broadcast that follows. Blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * This reports whatever the status field holds, so callers must set the failure status before
	 * calling it.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		/* Put the status in it at the time of the error */
		intent.putExtra(EXTRA_STATUS, this.status.name());

		/* Any or both of these may be null! */
		if(filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist(){
		// This is null until a load or expand succeeds. Failed loads and expands leave it
		// unchanged.
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context){
		// Returns false when no status has been stored. A stored name outside PlaylistStatus makes
		// valueOf throw.
		boolean ans = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		android.content.SharedPreferences settings =
		context.getSharedPreferences(PREFS_NAME_MANAGER, android.content.Context.MODE_PRIVATE);

		/* Don't crash if the preferences are unavailable. */
		if(null != settings && settings.contains(PREF_KEY_STATUS)){
			String statusStr = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
			ans = (status == PlaylistStatus.EXPANDING);
		}

		return ans;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context){
		// Same reading rules as isExpanding: false when nothing is stored.
		boolean ans = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		android.content.SharedPreferences settings =
		context.getSharedPreferences(PREFS_NAME_MANAGER, android.content.Context.MODE_PRIVATE);

		/* Don't crash if the preferences are unavailable. */
		if(null != settings && settings.contains(PREF_KEY_STATUS)){
			String statusStr = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
			ans = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		}

		return ans;
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		// Same reading rules as isExpanding: false when nothing is stored.
		boolean ans = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		android.content.SharedPreferences settings =
		context.getSharedPreferences(PREFS_NAME_MANAGER, Context.MODE_PRIVATE);

		if(null != settings && settings.contains(PREF_KEY_STATUS)){
			String statusStr = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
			ans = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		}

		return ans;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Set here because onHandleIntent only runs after onCreate, and every response in this
		// class goes through this field.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		/* If we're in the middle of SAVING, we must allow it to finish; otherwise cancel the
		loader. A running expander is always cancelled. */

		if(status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isReading() == true || this.loader.isWriting() == true) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (this.expander != null) {
			if (this.expander.isPending() == true || this.expander.isRunning() == true) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String source = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 3600*24*1000 = 86,400,000 ms (one day) applies only when the
				// extra is absent. newLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 3600*24*1000L);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				boolean filenameOK = (!((source == null) || "".equals(source)));
				if(filenameOK) {
					Playlist playlist = this.loadPlaylist(source, maxAgeMillis);
					// Any of the three cancel signals wins over a loaded playlist, which is then
					// dropped without becoming current.
					if(cancelled
					   || ((loader != null) && loader.isCancelled())
					   || ((expander != null) && expander.isCancelled())){
						/* We were asked to cancel, so broadcast that and break. */
						status = PlaylistStatus.CANCELLED_LOADING;
						this.setStatus(status);
						broadcastError(source, null);
					}else if(playlist != null){
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so that a receiver calling
							// getCurrentPlaylist gets this playlist.
							this.currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, source);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(responseIntent);
						}
					}else {
						/* The playlist could not be loaded or is stale. */
						Intent responseIntent = new Intent();
						responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// this.status holds what loadPlaylist set, for example STALE or NOT_FOUND.
						responseIntent.putExtra(EXTRA_STATUS, this.status.name());
						responseIntent.putExtra(EXTRA_FILENAME, source);
						this.broadcastManager.sendBroadcast(responseIntent);
					}
				}else{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					status = PlaylistStatus.ERROR_LOADING;
					broadcastError(source, null);
				}
			}else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the static currentPlaylist. With none, it reports
				// ERROR_EXPANDING with no filename or playlist ID.
				Playlist playlistIn = this.currentPlaylist;

				boolean playlistNull = (null == playlistIn);
				if(!playlistNull) {
					String playlistId = playlistIn.id;

					// All four resource IDs are required. A missing extra leaves 0, and
					// Resources.getStringArray throws NotFoundException for an ID that does not
					// exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// Only an empty string disables saving here. A null filename passes, and
					// savePlaylist then rejects it with ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					/* This will store the result or be null. */
					Playlist expandedPlaylist = null;

					// A cancel that arrived before this intent was handled stops the expansion
					// before any resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIn.id);
						return;
					}else if (null != playlistIn) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								/* Copy the current playlist's properties into the expander. */
								this.expander.description = playlistIn.description;
								this.expander.imageUrl = playlistIn.imageUrl;
								this.expander.author = playlistIn.author;
								this.expander.sourceUrl = playlistIn.sourceUrl;

								expandedPlaylist =
								this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// This is checked even when expand produced a result, so a late cancel
					// discards it and currentPlaylist is kept.
					if(this.expander != null && this.expander.isCancelled()){
						/* We were asked to cancel, so broadcast that and break. */
						status = PlaylistStatus.CANCELLED_EXPANDING;
						this.setStatus(status);
						broadcastError(null, playlistId);
					}else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						/* Notify the audio service. */
						AudioService.onPlaylistExpanded(playlistIn);

						if (expandedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers see the expanded
							// playlist as current.
							this.currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(responseIntent);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding){
							savePlaylist(expandedPlaylist, filename);
						}
					}else { /* Expansion failed */
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						status = PlaylistStatus.ERROR_EXPANDING;
						broadcastError(null, playlistId);
					}
				}else{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					status = PlaylistStatus.ERROR_EXPANDING;
					broadcastError(null, null);
				}
			}else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = this.currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}else if (ACTION_CANCEL.equals(action)) {
				/* Handled in onStartCommand. */
			}
		}
	}

	/**
	 * Handles the cancel intent before it is queued for onHandleIntent.
	 *
	 * @param intent The cancel intent stops the current loading or expanding operation
	 *
	 * @return The return value indicates what semantics the system should use for the service's
	 * current started state. It may be one of the constants associated with the
	 * {@link #START_CONTINUATION_MASK} bits.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each request arrives, so a cancel reaches
			// a running operation without waiting in the queue behind it.
			if (ACTION_CANCEL.equals(action)) {
				/* This is called on a different thread than onHandleIntent, so just set
				cancelled to true. onHandleIntent checks that flag and sets the correct status. */
				this.cancelled = true;

				/* Cancel the loader. */
				if(loader != null){
					// Marking the loader cancelled makes the isCancelled checks in loadPlaylist
					// and onHandleIntent see it.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(this.expander != null){
					/* Cancel the expander. */
					this.expander.cancel();
				}

				/* Stop the service. */
				this.stopSelf();
			}
		}

		// The cancel intent is still passed on and queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
