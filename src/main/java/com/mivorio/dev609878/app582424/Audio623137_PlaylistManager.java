/*
 * Loads a playlist from a file, expands it from string-array resources and saves it, reporting
 * each outcome through local broadcasts. Requests are handled one at a time on the IntentService
 * worker thread. Cancel intents are caught earlier in onStartCommand on the main thread, where
 * they set the volatile cancelled flag and stop the active loader or expander. Each step writes a
 * PlaylistStatus to SharedPreferences, so other components can poll it through readStatus and the
 * is...() helpers. The last loaded or expanded playlist is kept in a static field, and expand and
 * save requests work on whatever it holds.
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

public class Audio623137_PlaylistManager extends IntentService {

  /**
   * Prefix of every ACTION_ and BROADCAST_ name below; the EXTRA_ keys use a different stem and do
   * not start with it.
   */
  private static final String NAME_PREFIX =
      "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.";

  private static final String STATUS_KEY = "STATUS";

  private static final String SHARED_PREFERENCES_NAME =
      "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager";

  private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.action.LOAD";
  private static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = 
      "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
      "com.mivorio.dev609878.app582424.Audio623137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";

  public static String getActionPrefix() {
    return NAME_PREFIX;
  }
  
  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
   * accepted; an intent without this extra would default to one day instead.
   */
  static Intent createLoadIntent( Context context, String fileName ) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio623137_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Static, so it outlives a service instance, which ends once its queue drains;
   * getCurrentPlaylist and setCurrentPlaylist let other classes read or replace it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * writes these fields on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  
  public Audio623137_PlaylistManager() {
    super("Audio623137_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) {
    // Cancel is handled here because onHandleIntent only runs after the current request finishes.
    // The cancel intent is still passed to super and later reaches onHandleIntent, where no branch
    // matches it.
    if (null != intent) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (null != loader) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent( Intent intent ) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day (86,400,000 ms) when the extra is absent.
        final long fileMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);

        if (fileName == null || "".equals(fileName)) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        Playlist playlist = loadPlaylist(fileName, fileMaxAgeMillisecs);
        // Cancellation is checked after the load returns, so a cancel that arrives mid-load
        // discards the result as CANCELLED_LOADING even if the file was read.
        if (cancelled || ((null != loader) && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null) {
          if (null != playlist) {
            Intent broadcast = createBroadcast(BROADCAST_PLAYLIST_LOADED);
            // currentPlaylist is replaced only on success; a failed, stale or missing file keeps
            // the previous one.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else {
          // status holds whatever loadPlaylist last set, such as STALE, NOT_FOUND or
          // ERROR_LOADING, so receivers can tell why nothing loaded.
          Intent broadcast = createBroadcast(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);

        // Expansion needs an earlier successful load or expand, because it starts from the static
        // currentPlaylist.
        Playlist playlistToExpand = getCurrentPlaylist();
        if (null == playlistToExpand) {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String currentPlaylistId = playlistToExpand.id;

        // All four IDs must name string-array resources; 0 is not a valid resource ID, and
        // getStringArray throws Resources.NotFoundException for it.
        final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a non-empty file name; a null name passes this test, and
        // savePlaylist then reports ERROR_SAVING.
        final boolean save = !"".equals(fileName) &&
                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist playlist = null;
        do {
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }

          if (null != playlistToExpand) {
            Resources r = getResources();
            if (r != null) {
              // Stored in the field so onStartCommand and onDestroy can cancel it while expand
              // runs.
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              if (expander != null) {
                String[] files = r.getStringArray(filesResID);
                String[] titles = r.getStringArray(titlesResID);
                String[] descriptions = r.getStringArray(descriptionsResID);
                String[] trackTypes = r.getStringArray(trackTypesResID);

                // carry the playlist's own properties over to the expanded playlist
                expander.artist = playlistToExpand.artist;
                expander.imageUrl = playlistToExpand.imageUrl;
                expander.album = playlistToExpand.album;
                expander.genre = playlistToExpand.genre;

                Playlist expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                playlist = expandedPlaylist;
              }
            }
          }
        } while (false);
        // A cancel during expand is caught here, before currentPlaylist is replaced or anything is
        // saved.
        if (expander != null && expander.isCancelled()) {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
          return;
        }

        if (playlist != null) {
          updateStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the playlist as it was before expansion; currentPlaylist is
          // swapped for the expanded one just after.
          AudioService.onPlaylistExpanded(playlistToExpand);
          
          if (null != playlist) {
            Intent broadcast = createBroadcast(BROADCAST_PLAYLIST_EXPANDED);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          // The save runs in the same request, so the file holds the expanded playlist.
          if (save) {
            savePlaylist(playlist, fileName);
          }
        }
        else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds; if it holds none, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      }
    }
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new value once this
   * returns; the in-memory copy feeds the status extra in broadcasts.
   */
  private void updateStatus( PlaylistStatus newStatus ) {
    status = newStatus;
    writeStatus(STATUS_KEY, status);
  }

  private Playlist loadPlaylist( String fileName, long fileMaxAgeMillisecs ) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // now is taken before the load, so the age is measured against the moment the request
        // started.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (loader.isCancelled() || loader.hasFailed()) {
          if (!loader.isCancelled()) {
            // A cancelled load returns null without changing status, and onHandleIntent then sets
            // CANCELLED_LOADING.
            updateStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // Example: now 10,000, timestamp 4,000 and max 5,000 give an age of 6,000, which is STALE.
        // A negative age, from a timestamp later than now, is also STALE, and a max of 0 or less
        // skips the test.
        long age = now - loader.timestamp;
        if (fileMaxAgeMillisecs > 0 && (age < 0 || age > fileMaxAgeMillisecs)) {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.readPlaylist(this);
        updateStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist( Playlist playlist, String fileName ) {
    do {
      // A null or empty input, or an IOException from save, falls through to the ERROR_SAVING path
      // after the loop; success returns early.
      if ((null != playlist) && (null != fileName) && !"".equals(fileName)) {
        updateStatus(PlaylistStatus.SAVING);
        // Replacing loader means onStartCommand and onDestroy now see the writer, not the earlier
        // reader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
          return;
        }
        try {
          loader.save(this, fileName);
          updateStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } while (false);
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void broadcastSaved( String fileName ) {
    Intent intent = createBroadcast(BROADCAST_PLAYLIST_SAVED);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reads the current status, so callers set the failure status with updateStatus first; null
   * arguments are left out of the broadcast.
   */
  private void broadcastError( String fileName, String playlistId ) {
    Intent broadcast = createBroadcast(BROADCAST_ERROR);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (null != fileName) {
      broadcast.putExtra(EXTRA_FILENAME, fileName);
    }
    if (null != playlistId) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private Intent createBroadcast( String action ) {
    Intent intent = new Intent();
    intent.setAction(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * These checks read the persisted status, not the service's fields, so any component can call
   * them with a plain ContextWrapper.
   */
  static boolean isExpanding( ContextWrapper ctx ) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding( ContextWrapper ctx ) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding( ContextWrapper ctx ) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void writeStatus( String key, PlaylistStatus status ) {
    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing has been written yet; a stored string must be the name of a
   * PlaylistStatus constant, since valueOf rejects any other.
   */
  static PlaylistStatus readStatus( ContextWrapper ctx ) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      if (sharedPrefs.contains(STATUS_KEY)) {
        status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY,
                                                              PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  @Override
  public void onDestroy() {
    // A loader that is reading or writing is marked CANCELLED unless status is SAVING, so a save
    // in progress is left to finish.
    if ((status != PlaylistStatus.SAVING) && (null != loader) &&
        (loader.isReading() || loader.isWriting())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (null != expander) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

}
