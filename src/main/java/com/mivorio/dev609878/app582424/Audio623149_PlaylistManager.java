/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService, which hands
 * each queued intent to onHandleIntent one at a time on a worker thread. Each step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences, so the static
 * getStatus, isLoading and isSaving helpers can read progress from any Context. Results reach
 * listeners as local broadcasts whose action names start with getPrefix(). A loaded or expanded
 * playlist is stored in the static currentPlaylist before its broadcast is sent. Cancel requests
 * are handled in onStartCommand, which sets cancel flags on the running loader or expander instead
 * of waiting in the queue.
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

public class Audio623149_PlaylistManager extends IntentService {
  /**
   * Request actions: CANCEL is acted on in onStartCommand, and the other three in onHandleIntent.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev609878.app582424.Audio623149.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev609878.app582424.Audio623149.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev609878.app582424.Audio623149.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.Audio623149.PlaylistManager.action.CANCEL";

  /**
   * Extra keys used both by request intents and by the broadcasts sent back; EXTRA_STATUS carries
   * a PlaylistStatus name.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. It is used only when a load intent
   * carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 Day

  /**
   * Static, so it outlives each service instance. It is set after a successful load or expansion
   * and read by expand and save requests.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager localBroadcastManager;
  /**
   * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel request and never cleared, so later load and expand requests handled by the
   * same instance also end as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader created by the last load or save, so a cancel and onDestroy can reach the
   * work in progress.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  // Name of the preferences file used to store the status
  private static final String PREFS_NAME = "com.mivorio.dev609878.app582424.Audio623149.PlaylistManager";

  public Audio623149_PlaylistManager() {
    super("Audio623149_PlaylistManager");
  }

  /**
   * Base of every broadcast action name, for example getPrefix()+"broadcast.ERROR".
   */
  public static String getPrefix() {
    return "com.mivorio.dev609878.app582424.Audio623149.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio623149_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return Audio623149_PlaylistManager.currentPlaylist;
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    // Names this class as the target component, so the intent is delivered to this service.
    Intent i = new Intent(ACTION_LOAD, null, context, Audio623149_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check when loading.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * EXPANDING counts as loading and also as saving (see isSaving), since an expand can end with a
   * save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the persisted value rather than an instance field, so it works without a running
   * service, and returns UNKNOWN when nothing is stored. saveStatus writes name(), which valueOf
   * maps back to the constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      result = PlaylistStatus.valueOf(
          settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
      );
    }
    return result;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel any loading process that is running, as long as we're not in the middle of saving
    // a playlist to file, and any expanding process that is running.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.playlistLoader != null) {
        if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
          // A loader is cancelled by setting its state field, the same way onStartCommand does it.
          this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (this.playlistExpander != null) {
      if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
        this.playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // onHandleIntent runs on the worker thread, one intent at a time, so loads, expands and saves
    // never overlap each other.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        Playlist playlist = null;

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the one-day default applies. createLoadIntent always puts 0,
        // which turns the age check off.
        final long defaultMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A missing or empty name fails before any file is touched.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, defaultMaxAge);
          // Any cancel flag outweighs the result, even a playlist that did load. The expander is
          // checked as well because its field can remain set from an earlier expand in this
          // instance.
          if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
              (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            handlePlaylistLoaded(filename, playlist);
          } else {
              // The playlist was not loaded; the current status (such as NOT_FOUND, STALE or
              // ERROR_LOADING) is broadcast to the listeners.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) { 
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expands whatever playlist is current when the request runs, not when it was sent.
        final Playlist inputPlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (inputPlaylist != null) {
          final String inputPlaylistId = inputPlaylist.id;
          
          final boolean saveAfterExpanding;
          
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so the save flag is still read and savePlaylist then
          // reports ERROR_SAVING. Only an empty string turns saving off.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          } else {
            saveAfterExpanding = false;
          }

          // A cancel received earlier stops the expansion before any resources are read.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylist.id);
            return;
          } else if (inputPlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                  // Stored in the field before expanding, so a cancel from onStartCommand or
                  // onDestroy can reach it.
                  playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                  if (playlistExpander != null) {
                      // Grab the files, titles, descriptions and track types resources as
                      // String arrays.
                      String[] filesArray = resources.getStringArray(filesResId);
                      String[] titlesArray = resources.getStringArray(titlesResId);
                      String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                      String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                      // Build the expanded playlist from the arrays, carrying over the details
                      // of the input playlist.
                      playlistExpander.title = inputPlaylist.title;
                      playlistExpander.author = inputPlaylist.author;
                      playlistExpander.description = inputPlaylist.description;
                      playlistExpander.imageUrl = inputPlaylist.imageUrl;
                      expandedPlaylist = playlistExpander
                                            .expand(filesArray, titlesArray, descriptionsArray,
                                               trackTypesArray).build();
                  }
            }
          }
          
          // Cancellation is checked after expansion, so a cancel that arrives during expand
          // discards the result.
          if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylistId);
          } else if (expandedPlaylist != null) {
            // Let the AudioService know that the playlist has been expanded
            setStatus(PlaylistStatus.EXPANDED);
            // The AudioService is given the input playlist before currentPlaylist is replaced
            // below.
            AudioService.onPlaylistExpanded(inputPlaylist);
            
            // Make the expanded playlist current and broadcast that the playlist expanded
            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getPrefix()+"broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before sending, so receivers that call getCurrentPlaylist see the
              // expanded playlist.
              Audio623149_PlaylistManager.currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.localBroadcastManager.sendBroadcast(broadcastIntent);  
            }
            
            // Save the expanded playlist if requested
            if (saveAfterExpanding) { 
              // The save sets SAVING, then SAVED or ERROR_SAVING, and sends its own broadcast
              // after PLAYLIST_EXPANDED.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, inputPlaylistId);
          }
        } else {
          // No playlist is current, so there is nothing to expand and no id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves getCurrentPlaylist, meaning whatever was last loaded or expanded. A null playlist
        // or filename ends as ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Don't do anything ... onStartCommand does this
      }
    } 
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while
    // onHandleIntent is still busy with earlier work.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.playlistLoader != null) {
          this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        }
        // Stopping leads to onDestroy, which cancels the loader or expander again if either is
        // still running or pending.
        stopSelf();
      }
    }
    // The superclass still queues the cancel intent, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(final String filename, final long defaultMaxAge) {
    Playlist result = null;
    // Each load uses a fresh loader, stored in the field so a cancel and onDestroy can flag it.
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null) {
      try {
        // Captured before loading, so the time spent loading does not count toward the age.
        final long currentTime = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);

        // When cancelled, no status is set here; a failed load is recorded as ERROR_LOADING.
        if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
          final long timestamp = this.playlistLoader.timestamp;
          long age = currentTime - timestamp;
          // With the default, a file stamped 90,000,000 ms before currentTime exceeds 86,400,000
          // and is STALE. A timestamp later than currentTime gives a negative age and is also
          // STALE. A max age of 0 skips both tests.
          if (defaultMaxAge > 0 && (age < 0 || age > defaultMaxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // This is the only path that returns a playlist. Every other path leaves result null,
            // and the status set here explains why in the not-loaded broadcast.
            result = this.playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to the AudioService
            AudioService.onPlaylistLoaded(result);
          }
        } else if (this.playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist covers a save request made before anything was loaded or expanded.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist and is kept in the field while the status is SAVING, which
      // stops onDestroy from cancelling it.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader != null) {
        try {
          this.playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Keeps the field and the persisted copy in step. Broadcasts read the field, so the status must
   * be set before broadcasting.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(final String key, final PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        editor.putString(key, value.name());
        // Commit the edits!
        editor.commit();
      }
    }
  }

  private void broadcastSaved(final String filename) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getPrefix()+"broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    this.localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getPrefix()+"broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field at send time, which is why every caller sets the status
    // first.
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    // Filename and playlist id are optional, and any that are absent are left out of the intent
    // rather than put as null.
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void handlePlaylistLoaded(final String filename, final Playlist playlist) {
    // onHandleIntent only calls this with a non-null playlist, so the check guards other callers.
    if (playlist != null) {
      // Broadcast that playlist loaded
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(getPrefix()+"broadcast.PLAYLIST_LOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Make the playlist current so that we can use it in any listeners getting this
      // broadcast
      currentPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
  }
}
