/*
 * Runs playlist work on one background worker thread, one intent at a time: LOAD reads a playlist
 * file and may reject it as stale, EXPAND builds a fuller playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The loaded or expanded playlist is
 * kept in a static field that other classes read through getCurrentPlaylist. Each status change is
 * stored in private shared preferences, so the static status queries work from any component
 * without a service reference. A CANCEL intent is caught in onStartCommand before queuing and
 * flags the running loader or expander.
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

public class Audio623130_PlaylistManager extends IntentService
{
  /**
   * Action names use the prefix returned by getActionPrefix; the EXPAND, SAVE and CANCEL actions
   * are matched as literals with that same prefix in onHandleIntent and onStartCommand.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.action.LOAD";
  
  private static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /**
   * setStatus writes this preferences file and getStatus reads it; the STATUS key holds the enum
   * constant's name() string.
   */
  private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev609878.app582424.Audio623130.PlaylistManager";
  private static final String SHARED_PREF_STATUS = "STATUS";
  
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  /**
   * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it just
   * before their success broadcast, and SAVE writes it.
   */
  private static Playlist currentPlaylist;
  
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent assigns them on the worker thread.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  
  /**
   * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading, and EXPAND checks
   * it before expanding.
   */
  private volatile boolean cancelled;
  
  /**
   * In-memory copy of the last status passed to setStatus, reported by broadcastError and by the
   * not-loaded broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio623130_PlaylistManager()
  {
    super("Audio623130_PlaylistManager");
  }
  
  /**
   * The max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio623130_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader reports
   * cancelled or failed. In the cancelled case no status is set, so the caller's LOADING stays
   * in place; the failed case sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillis)
  {
    Playlist playlist = null;
    
    // Kept in the field rather than a local so a CANCEL handled on the main thread can mark this
    // loader while load runs.
    loader = new PlaylistLoader();
    
    if (loader != null)
    {
      try
      {
        // Taken before loading, so time spent reading the file does not add to the measured age.
        long startTime = System.currentTimeMillis();
        
        loader.load(this, playlistFilename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          long playlistAge = startTime - loader.timestamp;
          // The age test applies only when the limit is positive; a negative age, where the stored
          // timestamp is later than the start time, is also stale. Example: with a limit of
          // 86400000 and a start 90000000 ms after the timestamp, status becomes STALE and null is
          // returned.
          if ((maxPlaylistAgeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxPlaylistAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.readPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told before onHandleIntent sets currentPlaylist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is caught ahead of its parent IOException, so a missing file gets
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Reads the stored status, so the result reflects the last setStatus call of any service
   * instance; UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
   * stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains(SHARED_PREF_STATUS))) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Appending EXPAND, SAVE or CANCEL to this prefix gives the action strings that onHandleIntent
   * and onStartCommand match.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String playlistFilename)
  {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
    // broadcast; otherwise status moves to SAVING, then to SAVED or ERROR_SAVING.
    if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      // Because status is SAVING while this loader works, onDestroy leaves it running so the save
      // can finish.
      loader = new PlaylistLoader(playlist);
      if (loader != null) {
        try
        {
          loader.save(this, playlistFilename);
          
          setStatus(PlaylistStatus.SAVED);
          
          broadcastPlaylistSaved(playlistFilename);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(playlistFilename, null);
        }
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
    }
  }
  
  /**
   * Every status change goes through here, keeping the field and the stored copy read by getStatus
   * in step.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    
    saveStatus(SHARED_PREF_STATUS, status);
  }
  
  private void broadcastPlaylistSaved(String playlistFilename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    
    localBroadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String sharedPrefKey, PlaylistStatus status)
  {
    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor sharedPreferencesEditor =
          sharedPreferences.edit();
      
      if (sharedPreferencesEditor != null)
      {
        sharedPreferencesEditor.putString(sharedPrefKey, status.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // and a receiver calling getStatus sees it.
        sharedPreferencesEditor.commit();
      }
    }
  }
  
  /**
   * The status name is always attached; filename and playlist id only when non-null, so receivers
   * must treat both as optional.
   */
  private void broadcastError(String playlistFilename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (playlistFilename != null) {
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    
    return playlistStatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Set up here because the service's context is attached only by the time onCreate runs.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running loader is cancelled unless a save is under way; a pending or running expander is
    // always cancelled.
    if ((status != PlaylistStatus.SAVING) && 
      (loader != null) && (
      (loader.isPending()) || (loader.isRunning()))) {
      loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (
      (expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.action.LOAD".equals(action))
      {
        Playlist playlist = null;
        
        // LOADING is stored first, so getStatus reports it while the file is read.
        setStatus(PlaylistStatus.LOADING);
        
        String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        
        // Without the extra the limit is 86400000 ms, that is 24 hours; createLoadIntent always
        // sends 0 instead.
        long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((playlistFilename != null) && (!"".equals(playlistFilename)))
        {
          playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
          // Any of the three cancel signals yields CANCELLED_LOADING even if a playlist was read,
          // so currentPlaylist is not replaced.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Set before sending so a receiver calling getCurrentPlaylist gets this playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          }
        }
        else
        {
          // A missing or empty filename fails without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }
      }
      else if ("com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first; with
        // none it ends in ERROR_EXPANDING with no filename or id.
        Playlist preexpandedPlaylist = currentPlaylist;
        if (preexpandedPlaylist != null)
        {
          String preexpandedPlaylistId = preexpandedPlaylist.id;
          
          Playlist expandedPlaylist = null;
          
          // The IDs default to 0; all four must name string-array resources, since getStringArray
          // throws Resources.NotFoundException otherwise.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes, since "".equals(null) is false; savePlaylist then
          // reports ERROR_SAVING. Example: no filename extra and the save flag true gives
          // EXPANDED, then ERROR_SAVING.
          boolean savePlaylist = (!"".equals(playlistFilename)) && 
            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, preexpandedPlaylist.id);
            return;
          }
          else if (preexpandedPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              
              // Stored in the field so onStartCommand or onDestroy can cancel it from the main
              // thread while expand runs.
              expander = new PlaylistExpander(preexpandedPlaylist.id,
                preexpandedPlaylist.title);
              if (expander != null)
              {
                String[] fileCodes = resources.getStringArray(filesResId);
                String[] titleCodes = resources.getStringArray(titlesResId);
                String[] descriptionCodes =
                    resources.getStringArray(descriptionsResId);
                String[] trackTypeCodes =
                    resources.getStringArray(trackTypesResId);
                
                // Album, image URL, artist and genre are copied from the source playlist; id and
                // title go through the constructor.
                expander.album = preexpandedPlaylist.album;
                expander.imageUrl = preexpandedPlaylist.imageUrl;
                expander.artist = preexpandedPlaylist.artist;
                
                expander.genre = preexpandedPlaylist.genre;
                expandedPlaylist =
                    expander.expand(fileCodes, titleCodes, descriptionCodes,
                    trackTypeCodes).build();
              }
            }
          }
          // A cancel during expand wins over any result, so currentPlaylist keeps the pre-expanded
          // playlist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, preexpandedPlaylistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService receives the pre-expanded playlist, before currentPlaylist is switched
            // to the expanded one.
            AudioService.onPlaylistExpanded(preexpandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving happens after the expanded broadcast, so receivers see EXPANDED before SAVING
            // and then SAVED or ERROR_SAVING.
            if (savePlaylist) {
              savePlaylist(expandedPlaylist, playlistFilename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            
            broadcastError(null, preexpandedPlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.action.SAVE".equals(action))
      {
        // With valid input savePlaylist sets SAVING again; with a null playlist or filename it
        // replaces this with ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        
        savePlaylist(currentPlaylist, playlistFilename);
      }
      else
      {
        // Cancellation is handled in onStartCommand.
        "com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
    // loader or expander mid-run instead of waiting behind it.
    if ((intent != null) && ("com.mivorio.dev609878.app582424.Audio623130.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      
      if (loader != null) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still handed to super; if it reaches onHandleIntent, that branch does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
