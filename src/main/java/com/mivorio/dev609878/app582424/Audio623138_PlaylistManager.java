/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Every step records a PlaylistStatus both
 * in a field and under "STATUS" in a private SharedPreferences file, so the static readStatus and
 * is* helpers can poll progress from elsewhere. LOAD reads a file into the static loadedPlaylist;
 * EXPAND builds a new playlist from string-array resources using the loaded one's metadata, then
 * may save it; SAVE writes whatever loadedPlaylist holds. CANCEL is caught in onStartCommand on
 * the main thread, which flags the loader and expander that the running job checks after its work
 * returns.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623138_PlaylistManager extends IntentService
{
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcastError and the not-loaded broadcast copy its name into their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives each service instance; LOAD, EXPAND and setLoadedPlaylist replace it,
   * while EXPAND and SAVE read it as their input.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set only by a CANCEL in onStartCommand and never cleared here, so later LOAD or EXPAND
   * requests in the same instance end as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio623138_PlaylistManager()
  {
    super("Audio623138_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.action.LOAD", null, context, Audio623138_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, failed or cancelled, with the matching status
   * set. A cancelled, unfailed load sets nothing here and leaves LOADING for onHandleIntent to
   * turn into CANCELLED_LOADING. The time is taken before load, so slow reads do not add to the
   * age.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistFile = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistFile != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, fileName);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, age
          // exceeds the limit and the result is STALE.
          long age = now - this.playlistFile.timestamp;
          // A positive max age rejects files older than that (or dated in the future)
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent publishes it in
            // loadedPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.playlistFile.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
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
   * Gives UNKNOWN when the key is absent; Enum.valueOf throws if the stored text is not a constant
   * name, which writeStatus avoids by storing name().
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = ctx.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      if (sharedPreferences.contains("STATUS"))
        status =  PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  public static String getPrefix()
  {
    return "com.mivorio.dev609878.app582424.Audio623138.PlaylistManager" + ".";
  }
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  /**
   * A null playlist or a null or empty name ends as ERROR_SAVING plus an error broadcast;
   * otherwise SAVING becomes SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if save throws
   * IOException.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.playlistFile = new Playlist.PlaylistLoader(playlist);
    if (this.playlistFile == null)
    {
      return;
    }
    else try
    {
      this.playlistFile.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(fileName);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  /**
   * Keeps the field and the persisted copy in step; commit() writes synchronously, so the new
   * value is on disk before the next step runs.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    writeStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
    return;
  }

  private void writeStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads this.status, so callers set the status first; the file name and playlist id extras are
   * left out when null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
    {
      intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null)
    {
      intent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
    return;
  }
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  static boolean isExpanding(ContextWrapper appCtx)
  {
    return Audio623138_PlaylistManager.readStatus(appCtx) == PlaylistStatus.EXPANDING;
  }
  /**
   * EXPANDING counts as loading here, and isSaving counts it as saving too.
   */
  static boolean isLoading(ContextWrapper appCtx)
  {
    PlaylistStatus readStatus = Audio623138_PlaylistManager.readStatus(appCtx);
    return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
  }
  static boolean isSaving(ContextWrapper appCtx)
  {
    PlaylistStatus readStatus = Audio623138_PlaylistManager.readStatus(appCtx);
    return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast helpers need this manager; onCreate runs before any intent reaches
    // onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    return;
  }

  @Override
  public void onDestroy()
  {
    // A loader that is reading or writing is marked cancelled unless the status is SAVING, so a
    // save under way is not cut off.
    if ((this.status != PlaylistStatus.SAVING) && ((this.playlistFile != null) && ((this.playlistFile.isReading()) || (this.playlistFile.isWriting()))))
    {
      this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
    return;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
        // The 86400000 ms default applies only when the extra is absent; createLoadIntent always
        // passes 0.
        long maxAge = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // A cancel flag, a cancelled loader or a cancelled expander turns the result into
          // CANCELLED_LOADING with an error broadcast, even if a playlist was read.
          if (!cancelled && (((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))))
          {
            if (playlist == null)
            {
              // The STATUS extra carries whatever loadPlaylist set, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", this.status.name());
              broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so receivers that call getLoadedPlaylist see the new
                // playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
                broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
      }
      else if ("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static, so a replacement during expansion does not change the source
        // used here.
        Playlist source = loadedPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // Each id defaults to 0 when its extra is absent, so callers must supply all four array
          // resource ids.
          int filesId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descsId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String outputFileName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
          boolean save = false;
          // A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(outputFileName)) && (intent.getBooleanExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          {
            save = true;
          }
          Playlist playlist;
          // Checked before the expander is created, so a cancel that came earlier ends the request
          // with the source id in the error broadcast.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (((source == null) || (getResources() == null)) || 
              ((this.expander = new Playlist.PlaylistExpander(source.id, source.title)) == null))
          {
            playlist = null;
          }
          else
          {
            // The four arrays go to expand in this order; source metadata is copied onto the
            // expander first so build carries it over.
            String[] sourceFileNames = getResources().getStringArray(filesId);
            String[] titles = getResources().getStringArray(titlesId);
            String[] descriptions = getResources().getStringArray(descsId);
            String[] trackTypes = getResources().getStringArray(typesId);
            this.expander.description = source.description;
            this.expander.copyright = source.copyright;
            this.expander.author = source.author;
            this.expander.imageUrl = source.imageUrl;
            playlist = this.expander.expand(sourceFileNames, titles, descriptions, trackTypes).build();
          }
          // Checked after build, so a cancel during expand or build wins even if a playlist
          // came back.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (playlist != null)
            {
              // AudioService gets the source playlist, not the expanded one; loadedPlaylist is
              // then replaced before PLAYLIST_EXPANDED is sent.
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(source);
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }
              // Saving runs after the broadcast and moves the status from EXPANDED to SAVING and
              // then SAVED or ERROR_SAVING.
              if (save)
              {
                savePlaylist(playlist, outputFileName);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else
      {
        if ("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.action.SAVE".equals(action))
        {
          // Saves whatever loadedPlaylist holds; if nothing was loaded or expanded it is null and
          // the result is ERROR_SAVING.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.action.CANCEL".equals(action))
        {
          // Cancellation is handled in onStartCommand.
        }
      }
    }
  }
  /**
   * Runs on the main thread as each intent arrives, so a CANCEL can flag the loader and expander
   * while the worker is still busy. stopSelf then stops the service, leading to onDestroy. The
   * CANCEL intent is still passed to super, which queues it, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    int result;
    if ((intent != null) && ("com.mivorio.dev609878.app582424.Audio623138.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {  
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    result = super.onStartCommand(intent, flags, startId );
    return result;
  }
}
