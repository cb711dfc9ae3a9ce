/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step's progress is written as a PlaylistStatus both to the status field and to a
 * private SharedPreferences file, so the static getStatus and isLoading-style helpers can report
 * it without a service instance. Results go out as local broadcasts, and a successful load or
 * expand also replaces the static currentPlaylist. EXPAND and SAVE work on that shared playlist,
 * so a load or setCurrentPlaylist has to come first. CANCEL is acted on in onStartCommand, on the
 * main thread, by flagging the loader, the expander and the cancelled field that the worker
 * checks.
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

public class Audio623104_PlaylistManager extends IntentService {
   /**
    * Shared across service instances and callers. It is set by setCurrentPlaylist and just before
    * the loaded or expanded broadcast, and it is read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;

   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
    * setStatus keeps it equal to the persisted STATUS value.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   private LocalBroadcastManager localBroadcastManager;

   /**
    * These three are volatile because onStartCommand and onDestroy cancel them on the main thread
    * while onHandleIntent is using them; cancelled is only ever set to true, by CANCEL.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;

   /**
    * A max age of 0 makes loadPlaylist accept a saved playlist of any age, because any maxAge of 0
    * or less skips the age check.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent loadIntent = new Intent("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.action.LOAD", null, context, Audio623104_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", filename);
      loadIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return loadIntent;
   }

   /**
    * Returns UNKNOWN until a status has been written; a stored string that is not an enum constant
    * name makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper cw) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager", Context.MODE_PRIVATE);
      if (null != prefs && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }

   /**
    * The action and broadcast names used here all start with this prefix.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
    * save.
    */
   static boolean isLoading(ContextWrapper cw) {
      PlaylistStatus status = Audio623104_PlaylistManager.getStatus(cw);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper cw) {
      PlaylistStatus status = Audio623104_PlaylistManager.getStatus(cw);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper cw) {
      PlaylistStatus status = Audio623104_PlaylistManager.getStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   //===== CONSTRUCTORS =====

   public Audio623104_PlaylistManager() {
      super("Audio623104_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A loader is left running while saving so a half-written file is not abandoned; it is stopped
    * by setting its state field directly.
    */
   @Override
   public void onDestroy() {
      // Stop an unfinished load unless saving
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach work
    * that onHandleIntent is already doing. The intent is still passed to super, which is why
    * onHandleIntent has an empty CANCEL branch.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (null != intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.action.CANCEL".equals(action)) {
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
   protected void onHandleIntent(Intent intent) {
      if (null != intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
            // Without the extra, a saved playlist is accepted only if its timestamp is at most
            // 86400000 ms (one day) old.
            final long maxAge = intent.getLongExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // If no filename is specified, broadcast error and exit
            if (null == fileName || "".equals(fileName)) {
               // Both null and the empty string end here with ERROR_LOADING; broadcastError leaves
               // out the file name extra when it is null.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
               return;
            }

            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, the last also
            // when the header read flags an error without throwing.
            final Playlist playlist = loadPlaylist(fileName, maxAge);

            // If loading or expanding was cancelled, broadcast error and exit
            if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(fileName, null);
               return;
            }

            // Broadcast an event depending on playlist status
            if (null != playlist) {
               broadcastPlaylistLoaded(playlist, fileName);
            } else {
               broadcastPlaylistNotLoaded(fileName);
            }
         } else if ("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static playlist, so a LOAD or setCurrentPlaylist must have happened before
            // this EXPAND intent is handled.
            final Playlist originalPlaylist = getCurrentPlaylist();

            // Without a playlist to expand, broadcast error and exit
            if (null == originalPlaylist) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            final String id = originalPlaylist.id;
            Playlist expandedPlaylist = null;
            // Each resource id defaults to 0, which is never a valid id, so a missing extra makes
            // getStringArray throw Resources.NotFoundException.
            final int sourceFilesId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titleId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typeId = intent.getIntExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveFileName = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
            // Because "".equals(null) is false, a null file name still enables saving when the
            // flag is set; savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, originalPlaylist.id);
               return;
            } else if (null != originalPlaylist) {
               final Resources res = getResources();
               if (null != res) {
                  // The expander starts from the original playlist's id and title and inherits its
                  // default artist, artwork, album and year, so the new tracks get the same
                  // metadata defaults.
                  expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                  if (null != expander) {
                     final String[] files = res.getStringArray(sourceFilesId);
                     final String[] titles = res.getStringArray(titleId);
                     final String[] descs = res.getStringArray(descId);
                     final String[] trackTypes = res.getStringArray(typeId);
                     expander.defaultArtist = originalPlaylist.defaultArtist;
                     expander.defaultArtwork = originalPlaylist.defaultArtwork;
                     expander.defaultAlbum = originalPlaylist.defaultAlbum;
                     expander.defaultYear = originalPlaylist.defaultYear;
                     expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                  }
               }
            }

            // If expanding was cancelled, broadcast error and exit
            if (null != expander && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, id);
               return;
            }

            // Broadcast an event depending on expanded playlist status
            if (null != expandedPlaylist) {
               // Order matters: the status becomes EXPANDED, AudioService is told about the
               // original playlist, and the broadcast then makes the expanded playlist current
               // before any save moves the status on to SAVING and then SAVED or ERROR_SAVING.
               setStatus(PlaylistStatus.EXPANDED);

               AudioService.onPlaylistExpanded(originalPlaylist);

               broadcastPlaylistExpanded(expandedPlaylist);

               if (saveAfterExpanding) {
                  savePlaylist(expandedPlaylist, saveFileName);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, id);
            }
         } else if ("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // May be null; savePlaylist turns a null playlist or an empty file name into
            // ERROR_SAVING and an error broadcast.
            final Playlist originalPlaylist           = getCurrentPlaylist();
            final String   saveFileName               = intent.getStringExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME");
            savePlaylist(originalPlaylist, saveFileName);
         } else if ("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * The time is taken before the read, so loadAge is measured from when loading started. For
    * example, with maxAge 86400000 and a timestamp 5000 ms before that time, loadAge is 5000 and
    * the playlist is read as FRESH. A timestamp in the future gives a negative age and STALE. A
    * cancel without a failure sets no status here, which leaves LOADING for the caller's cancel
    * check to replace.
    */
   private Playlist loadPlaylist(String fileName, long maxAge) {
      Playlist p = null;
      loader = new Playlist.PlaylistLoader();
      if (null != loader) {
         try {
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               long loadAge = now - loader.timestamp;
               if (maxAge <= 0L || (loadAge >= 0L && loadAge <= maxAge)) {
                  // Only a fresh load builds a Playlist; STALE returns null even though the file
                  // was read.
                  p = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(p);
               } else {
                  setStatus(PlaylistStatus.STALE);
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
      return p;
   }

   /**
    * Replaces the shared loader with one wrapping the playlist, and the SAVING status keeps
    * onDestroy from cancelling it while it writes.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      boolean broadcastFailed = null == playlist || null == fileName || "".equals(fileName);
      if (!broadcastFailed) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (null == loader) {
            return;
         }
         try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
         } catch (IOException e) {
            broadcastFailed = true;
            e.printStackTrace();
         }
      }
      // Both invalid input and an IOException arrive here, so every failed save ends with
      // ERROR_SAVING and an error broadcast.
      if (broadcastFailed) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      }
   }

   /**
    * The field and the preference are written together, and commit writes synchronously, so a
    * getStatus call made right after sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      saveStatus("STATUS", newStatus);
   }

   private void saveStatus(String key, PlaylistStatus newStatus) {
      SharedPreferences sp = getSharedPreferences("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager", Context.MODE_PRIVATE);
      if (null != sp) {
         SharedPreferences.Editor editor = sp.edit();
         if (null != editor) {
            editor.putString(key, newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * The status extra comes from the field at call time, so each caller sets the error or cancel
    * status before calling this.
    */
   private void broadcastError(String fileName, String id) {
      // Fire error event with the status, plus file name and playlist ID when known
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
      if (null != fileName) {
         broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
      }
      if (null != id) {
         broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", id);
      }
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
      if (null != playlist) {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_LOADED");
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // The playlist is made current before sending, so a receiver that calls
         // getCurrentPlaylist gets this playlist.
         currentPlaylist = playlist;
         broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
         broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         localBroadcastManager.sendBroadcast(broadcastIntent);
      }
   }

   private void broadcastPlaylistNotLoaded(String fileName) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.STATUS", status.name());
      broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
      if (null != expandedPlaylist) {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // The expanded playlist replaces the original one as current before receivers are
         // notified.
         currentPlaylist = expandedPlaylist;
         broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
         localBroadcastManager.sendBroadcast(broadcastIntent);
      }
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.mivorio.dev609878.app582424.Audio623104.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev609878.app582424.PlaylistManager.extra.FILENAME", fileName);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

}
