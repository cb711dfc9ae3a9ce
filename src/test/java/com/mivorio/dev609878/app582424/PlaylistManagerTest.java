package com.mivorio.dev609878.app582424;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drives Audio623107_PlaylistManager (a number with no activity) through LOAD, EXPAND and SAVE and reads its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   private static final String PREFIX = "com.mivorio.dev609878.app582424.Audio623107.PlaylistManager.";
   private static final String EXTRA = "com.mivorio.dev609878.app582424.PlaylistManager.extra.";

   private Application app;
   private final List<Intent> received = new ArrayList<>();

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      IntentFilter filter = new IntentFilter();
      for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
         filter.addAction(PREFIX + "broadcast." + b);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            received.add(intent);
         }
      }, filter);
   }

   private void handle(Intent intent) {
      Audio623107_PlaylistManager manager = Robolectric.buildIntentService(Audio623107_PlaylistManager.class).create().get();
      manager.onHandleIntent(intent);
      shadowOf(Looper.getMainLooper()).idle();
   }

   private String action(int i) {
      return received.get(i).getAction().substring((PREFIX + "broadcast.").length());
   }

   @Test
   public void loadOfMissingFileReportsNotFound() {
      handle(Audio623107_PlaylistManager.createLoadIntent(app, "missing.json"));

      assertEquals(1, received.size());
      assertEquals("PLAYLIST_NOT_LOADED", action(0));
      assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
      assertEquals(PlaylistStatus.NOT_FOUND, Audio623107_PlaylistManager.readStatus(app));
   }

   @Test
   public void expandSavesAndLoadReadsItBack() {
      Playlist.PlaylistExpander unexpanded = new Playlist.PlaylistExpander(app);
      unexpanded.id = "Audio623107/playlist";
      Audio623107_PlaylistManager.setCurrentPlaylist(unexpanded.build());
      Intent expand = new Intent(PREFIX + "action.EXPAND");
      expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio623109_track_files);
      expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio623109_track_titles);
      expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio623109_track_descriptions);
      expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio623109_track_types);
      expand.putExtra(EXTRA + "FILENAME", "Audio623107_playlist.json");
      expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      handle(expand);

      assertEquals("PLAYLIST_EXPANDED", action(0));
      assertEquals("Audio623107/playlist", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
      assertEquals("PLAYLIST_SAVED", action(1));
      assertEquals(PlaylistStatus.SAVED, Audio623107_PlaylistManager.readStatus(app));

      Audio623107_PlaylistManager.setCurrentPlaylist(null);
      handle(Audio623107_PlaylistManager.createLoadIntent(app, "Audio623107_playlist.json"));

      assertEquals("PLAYLIST_LOADED", action(2));
      assertEquals(PlaylistStatus.FRESH, Audio623107_PlaylistManager.readStatus(app));
      Playlist loaded = Audio623107_PlaylistManager.getCurrentPlaylist();
      assertEquals(4, loaded.size());
      assertEquals("audio/track1.wav", loaded.getItem(0).uri);
      assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(2).type);
   }
}
