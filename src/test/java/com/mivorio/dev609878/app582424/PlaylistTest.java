/*
 * Checks the Playlist model on its own: a save and load round trip through PlaylistLoader,
 * expansion of playlist entries by PlaylistExpander against a local HTTP server, and next/previous
 * under the repeat and shuffle modes. fromScreenArrays builds a four-track playlist from resource
 * arrays, which the round trip and navigation tests share.
 */
package com.mivorio.dev609878.app582424;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of the playlist model: the saved file, expansion, and moving through the tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
   private final Application app = RuntimeEnvironment.getApplication();

   private Playlist fromScreenArrays() {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
      // The id is only carried through and compared as given.
      expander.id = "Audio623104/playlist";
      return expander.addTracks(app, R.array.Audio623109_track_files, R.array.Audio623109_track_titles,
            R.array.Audio623109_track_descriptions, R.array.Audio623109_track_types).build();
   }

   @Test
   public void savedFileReadsBackTheSamePlaylist() throws Exception {
      Playlist playlist = fromScreenArrays();
      playlist.author = "someone";
      playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      // The current index is set before shuffling, so the saved file has to keep both the shuffled
      // order and the index.
      playlist.setCurrentIndex(1);
      playlist.shuffle();
      new Playlist.PlaylistLoader(playlist).save(app, "p.json");

      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.load(app, "p.json");
      // The loader's timestamp has to be a time in milliseconds less than a minute old.
      assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
      Playlist read = loader.readPlaylist(app);

      assertTrue(read.isSamePlaylist(playlist));
      assertEquals(playlist.id, read.id);
      assertTrue(read.hasSameOrder(playlist));
      assertEquals(1, read.getCurrentIndex());
      assertEquals("someone", read.author);
      // Track 0 is an asset and track 2 a live stream, as set by the arrays' types, so the saved
      // file has to keep the item types.
      assertTrue(read.getItem(0).isAsset());
      assertTrue(read.getItem(2).type.isLiveStream());

      // A file that is not a playlist file fails the loader without throwing.
      try (OutputStream out = new FileOutputStream(app.getFileStreamPath("bad.json"))) {
         out.write("not json".getBytes(StandardCharsets.UTF_8));
      }
      Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
      bad.load(app, "bad.json");
      // The loader reports a bad file through hasFailed() instead of an exception.
      assertTrue(bad.hasFailed());
   }

   @Test
   public void expandReplacesPlaylistEntriesByTheirTracks() throws Exception {
      // These arrays contain no playlist entry, so there is nothing to expand.
      assertFalse(Playlist.isExpandable(app, R.array.Audio623109_track_types, R.array.Audio623109_track_files));

      // Port 0 lets the system pick a free port, which is read back into base.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/list.m3u", exchange -> {
         // The list holds two entries: a relative path with a 120 s duration, and an absolute URL
         // with duration -1.
         byte[] body = "#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:8000/stream\n"
               .getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      try {
         Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
         Playlist expanded = expander.expand(new String[] {"audio/track1.wav", base + "/list.m3u"},
               new String[] {"One", "List"}, new String[] {"", ""}, new String[] {"asset", "playlist"}).build();
         // One asset plus the list's two tracks gives 3; the relative "song.mp3" is resolved
         // against the list's URL, giving base + "/song.mp3".
         assertEquals(3, expanded.size());
         assertEquals(base + "/song.mp3", expanded.getUri(1));
         assertEquals("Song", expanded.getItem(1).title);
         assertTrue(expanded.getItem(1).isDownloadable());
         // The entry with duration -1 becomes a live stream.
         assertTrue(expanded.getItem(2).type.isLiveStream());

         Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "title");
         // A list that answers 404 makes the whole build() return null.
         assertNull(failing.expand(new String[] {base + "/missing.m3u"}, new String[] {"x"},
               new String[] {""}, new String[] {"playlist"}).build());
      } finally {
         server.stop(0);
      }
   }

   @Test
   public void nextAndPreviousFollowRepeatAndShuffle() {
      Playlist playlist = fromScreenArrays();
      assertEquals(0, playlist.getCurrentIndex());
      // previous() from the first track wraps to index 3, the last of the four.
      playlist.previous();
      assertEquals(3, playlist.getCurrentIndex());

      // At the last track, a track end stops with repeat OFF; ALL_TRACKS and the user wrap round.
      assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
      assertEquals(3, playlist.getCurrentIndex());
      playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
      assertEquals(0, playlist.getCurrentIndex());

      // ONE_TRACK repeats on a track end but not when the user moves on.
      playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
      assertEquals(0, playlist.getCurrentIndex());
      // A MANUAL advance ignores ONE_TRACK: the index goes from 0 to 1.
      playlist.next(Playlist.AdvanceReason.MANUAL);
      assertEquals(1, playlist.getCurrentIndex());

      // A shuffled order starts at the current track and visits every track once.
      playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      playlist.repeatMode = Playlist.RepeatMode.OFF;
      playlist.shuffle();
      Set<Integer> visited = new HashSet<>();
      visited.add(playlist.getCurrentIndex());
      // With repeat OFF, next() returns false after the last shuffled track, so the loop ends once
      // the shuffled order has been walked through.
      while (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
         visited.add(playlist.getCurrentIndex());
      }
      assertEquals(4, visited.size());
      // The valid indexes are 0 to 3.
      assertFalse(playlist.isValidIndex(4));
   }
}
