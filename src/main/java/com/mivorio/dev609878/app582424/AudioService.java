package com.mivorio.dev609878.app582424;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder of the playback service, only the members the playlist model and the playlist
 * managers need, until helper "service" delivers the real AudioService (which replaces this file).
 */
public class AudioService extends Service {

   public enum PlaybackState { Stopped, Paused }

   /** A playlist manager loaded {@code playlist} from its saved file. */
   public static void onPlaylistLoaded(Playlist playlist) {
   }

   /** A playlist manager expanded {@code playlist} (the playlist as it was before expanding). */
   public static void onPlaylistExpanded(Playlist playlist) {
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}
