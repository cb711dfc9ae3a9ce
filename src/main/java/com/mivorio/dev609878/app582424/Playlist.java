/*
 * Holds an ordered track list with a current index and a separate shuffle order, and moves through
 * them by next and previous under the shuffle and repeat modes. PlaylistExpander collects tracks
 * from resource arrays or M3U lists and builds the playlist; PlaylistLoader writes every field to
 * a JSON file and reads it back through an expander. Both helpers keep a volatile state that
 * another thread may set to CANCELLED, and their synchronized end step never overwrites that
 * cancel.
 */
package com.mivorio.dev609878.app582424;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem} tracks with a current track, a shuffle order and a repeat
 * mode. Built by a {@link PlaylistExpander} from a screen's four resource arrays, and saved to and
 * read from a JSON file in app storage by a {@link PlaylistLoader}.
 */
public class Playlist extends PlaylistInfo {

   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   /** AUTOMATIC: a playlist with expandable entries is expanded by its manager when shown. */
   public enum ExpandMode { AUTOMATIC, MANUAL }

   /** Why the playlist moves on: the user asked (MANUAL) or the track ended (AUTOMATIC). */
   public enum AdvanceReason { MANUAL, AUTOMATIC }

   /**
    * One generator shared by all playlists for shuffling.
    */
   private static final Random RANDOM = new Random();

   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public ExpandMode expandMode = ExpandMode.AUTOMATIC;
   /** Playback state of the service when this playlist was last handed to it. */
   public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

   /**
    * A copy of the constructor's list, so later changes to that list do not reach the playlist.
    */
   private final List<AudioItem> tracks;
   /** Play order: track indexes in the order next() visits them. */
   private int[] order;
   /**
    * -1 only for an empty playlist; setCurrentIndex never moves it out of range.
    */
   private int currentIndex = -1;

   Playlist(List<AudioItem> tracks) {
      this.tracks = new ArrayList<>(tracks);
      // order starts as the identity, e.g. {0, 1, 2} for three tracks, with track 0 current.
      order = new int[this.tracks.size()];
      for (int i = 0; i < order.length; i++) {
         order[i] = i;
      }
      if (!this.tracks.isEmpty()) {
         currentIndex = 0;
      }
   }

   /**
    * Whether a screen's playlist has entries to expand, that is a track of type PLAYLIST. The
    * files array must be as long as the types array.
    */
   public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
      Resources res = context.getResources();
      String[] types = res.getStringArray(trackTypesId);
      String[] files = res.getStringArray(trackFilesId);
      // Stops at the end of the shorter array, so extra entries in either one are not checked.
      for (int i = 0; i < types.length && i < files.length; i++) {
         if (AudioItem.TrackType.parse(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
            return true;
         }
      }
      return false;
   }

   public int size() {
      return tracks.size();
   }

   public boolean isValidIndex(int index) {
      return index >= 0 && index < tracks.size();
   }

   /** The track at {@code index}, or null for an index out of range. */
   public AudioItem getItem(int index) {
      return isValidIndex(index) ? tracks.get(index) : null;
   }

   /** The uri of the track at {@code index}, or null for an index out of range. */
   public String getUri(int index) {
      return isValidIndex(index) ? tracks.get(index).uri : null;
   }

   public int getCurrentIndex() {
      return currentIndex;
   }

   /** Makes {@code index} current; an index out of range is ignored. */
   public void setCurrentIndex(int index) {
      if (isValidIndex(index)) {
         currentIndex = index;
      }
   }

   public boolean isCurrentIndex(int index) {
      return isValidIndex(index) && index == currentIndex;
   }

   public AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   /** Index of the first track that is the same as {@code item}, or -1. */
   public int indexOf(AudioItem item) {
      for (int i = 0; i < tracks.size(); i++) {
         // isSameAs decides sameness, not equals; with duplicate tracks the first match wins.
         if (tracks.get(i).isSameAs(item)) {
            return i;
         }
      }
      return -1;
   }

   /** Index of the first track with this uri, or -1. */
   public int indexOfUri(String uri) {
      for (int i = 0; i < tracks.size(); i++) {
         // Tracks with a null uri never match, and indexOfUri(null) gives -1.
         if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri)) {
            return i;
         }
      }
      return -1;
   }

   /** Draws a new random play order that starts with the current track. */
   public void shuffle() {
      // Example: four tracks with track 2 current give rest {0, 1, 3}, shuffled perhaps to {3, 0,
      // 1}, so order becomes {2, 3, 0, 1}.
      List<Integer> rest = new ArrayList<>();
      for (int i = 0; i < tracks.size(); i++) {
         if (i != currentIndex) {
            rest.add(i);
         }
      }
      Collections.shuffle(rest, RANDOM);
      int pos = 0;
      // The current track is placed first exactly when it was left out of rest, so order stays
      // full length.
      if (isValidIndex(currentIndex)) {
         order[pos++] = currentIndex;
      }
      for (int i : rest) {
         order[pos++] = i;
      }
   }

   /**
    * SEQUENTIAL builds a fresh identity order each call and leaves order untouched, so switching
    * back to SHUFFLE resumes the earlier shuffle.
    */
   private int[] playOrder() {
      if (shuffleMode == ShuffleMode.SHUFFLE) {
         return order;
      }
      int[] sequential = new int[tracks.size()];
      for (int i = 0; i < sequential.length; i++) {
         sequential[i] = i;
      }
      return sequential;
   }

   /**
    * -1 when the current index is not found, which next turns into position 0 and previous into
    * the last position.
    */
   private int position(int[] playOrder) {
      for (int i = 0; i < playOrder.length; i++) {
         if (playOrder[i] == currentIndex) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Moves to the next track in play order. When a track ends (AUTOMATIC), ONE_TRACK stays on it
    * and OFF stops after the last track; the user (MANUAL) always moves on, from the last track
    * back to the first.
    *
    * @return false when there is no next track to play
    */
   public boolean next(AdvanceReason reason) {
      if (tracks.isEmpty()) {
         return false;
      }
      // Under ONE_TRACK a finished track stays current, so the caller plays it again; true means
      // keep playing.
      if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
         return true;
      }
      int[] playOrder = playOrder();
      int pos = position(playOrder) + 1;
      // Example: three tracks in sequence, track 2 current and the track ending: OFF returns false
      // and leaves track 2 current, ALL_TRACKS wraps to track 0; a MANUAL next wraps in either
      // mode.
      if (pos >= playOrder.length) {
         if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
            return false;
         }
         pos = 0;
      }
      currentIndex = playOrder[pos];
      return true;
   }

   /** Moves to the previous track in play order, from the first back to the last. */
   public void previous() {
      if (tracks.isEmpty()) {
         return;
      }
      int[] playOrder = playOrder();
      int pos = position(playOrder) - 1;
      // Example: with order {2, 0, 1} and track 2 current, position 0 minus 1 wraps to the last
      // slot, so track 1 becomes current; repeat mode plays no part.
      currentIndex = playOrder[pos < 0 ? playOrder.length - 1 : pos];
   }

   /** The same object: a playlist handed on, not a copy. */
   public boolean isIdenticalTo(Object other) {
      return this == other;
   }

   /** The same list: the same tracks, in whatever order. */
   public boolean isSamePlaylist(Playlist other) {
      // Each track here needs only some match in other, so duplicates are not counted: A, A, B and
      // A, B, B count as the same.
      if (other == null || other.size() != size()) {
         return false;
      }
      for (AudioItem item : tracks) {
         if (other.indexOf(item) < 0) {
            return false;
         }
      }
      return true;
   }

   /** Same tracks in the same play order. */
   public boolean hasSameOrder(Playlist other) {
      if (other == null || other.size() != size()) {
         return false;
      }
      // Compares in play order, so lists with the same tracks differ here when one is shuffled and
      // the other sequential.
      int[] mine = playOrder();
      int[] theirs = other.playOrder();
      for (int i = 0; i < mine.length; i++) {
         if (!tracks.get(mine[i]).isSameAs(other.tracks.get(theirs[i]))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Called by the screens before they compare their playlist with the service's. The playlists
    * hold no state to bring up to date first, so there is nothing to do.
    */
   public static void prepare() {
   }

   // ===== Expander =====

   /**
    * Builds a playlist from a screen's four parallel arrays: track files (an asset path or an
    * http(s) URL), titles, descriptions and track types (see {@link AudioItem.TrackType}).
    * addTracks takes entries as they are; expand also replaces each PLAYLIST entry by the tracks
    * of the M3U list at its URL. Can be cancelled from another thread while it expands.
    */
   public static class PlaylistExpander extends PlaylistInfo {
      /**
       * PENDING until expand starts; build refuses only FAILED and CANCELLED, so a PENDING
       * expander filled by addTracks still builds.
       */
      private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

      public ExpandMode expandMode = ExpandMode.AUTOMATIC;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      /** Track made current in the built playlist. */
      public int currentIndex;

      private final List<AudioItem> tracks = new ArrayList<>();
      /**
       * volatile so a cancel from another thread is seen by the loops in expand and readM3u.
       */
      private volatile ExpanderState state = ExpanderState.PENDING;

      public PlaylistExpander(Context context) {
      }

      public PlaylistExpander(String id, String title) {
         this.id = id;
         this.title = title;
      }

      /** Adds the tracks of the four string-array resources, as they are. */
      public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId,
            int trackTypesId) {
         Resources res = context.getResources();
         return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
               res.getStringArray(descriptionsId), res.getStringArray(trackTypesId));
      }

      /** Adds one track per file entry, as it is. */
      public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
         // files sets the count; a titles, descriptions or types array that is shorter or null
         // gives "" for the missing entries through at.
         for (int i = 0; i < files.length; i++) {
            tracks.add(newTrack(files[i], at(titles, i), at(descriptions, i),
                  AudioItem.TrackType.parse(at(trackTypes, i), files[i])));
         }
         return this;
      }

      /**
       * Replaces the tracks by the entries of the arrays, each PLAYLIST entry by the tracks of its
       * M3U list. On a read error the expander fails and build() gives null.
       */
      public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
         // A cancel before expanding leaves the tracks as they are.
         if (state == ExpanderState.CANCELLED) {
            return this;
         }
         state = ExpanderState.RUNNING;
         // Tracks from earlier addTracks or expand calls are dropped.
         tracks.clear();
         try {
            // Cancel is checked between entries; an M3U list being read stops at its next line.
            for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
               AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i), files[i]);
               if (type == AudioItem.TrackType.PLAYLIST) {
                  readM3u(files[i]);
               } else {
                  tracks.add(newTrack(files[i], at(titles, i), at(descriptions, i), type));
               }
            }
            // Also reached after a cancel, where finish keeps CANCELLED so build still returns
            // null.
            finish(ExpanderState.DONE);
         } catch (IOException e) {
            e.printStackTrace();
            finish(ExpanderState.FAILED);
         }
         return this;
      }

      /**
       * Synchronized with cancel so a cancel that lands while expanding is never overwritten by
       * DONE or FAILED.
       */
      private synchronized void finish(ExpanderState end) {
         if (state != ExpanderState.CANCELLED) {
            state = end;
         }
      }

      /** Reads an M3U list: "#EXTINF:seconds,title" lines, then one uri per line. */
      private void readM3u(String url) throws IOException {
         // Both timeouts are 10 seconds; a timeout or HTTP error throws IOException from
         // getInputStream, which fails the whole expand.
         HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
         conn.setConnectTimeout(10000);
         conn.setReadTimeout(10000);
         try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String title = null;
            boolean live = false;
            String line;
            while ((line = in.readLine()) != null && state != ExpanderState.CANCELLED) {
               line = line.trim();
               if (line.startsWith("#EXTINF:")) {
                  int comma = line.indexOf(',');
                  // Example: "#EXTINF:-1,Radio" gives seconds "-1", so the next uri is a live
                  // stream titled Radio; "#EXTINF:215" without a comma gives no title.
                  String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                  live = seconds.trim().startsWith("-");
                  title = comma < 0 ? null : line.substring(comma + 1).trim();
               } else if (!line.isEmpty() && !line.startsWith("#")) {
                  // A relative line is resolved against the list's own URL, so song.mp3 in a list
                  // under /lists/ points to /lists/song.mp3 on the same host.
                  String uri = new URL(new URL(url), line).toString();
                  AudioItem.TrackType type = live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE;
                  // Without an #EXTINF title the uri line itself becomes the title.
                  tracks.add(newTrack(uri, title != null ? title : line, "", type));
                  // Reset so an #EXTINF line applies only to the uri right after it.
                  title = null;
                  live = false;
               }
            }
         } finally {
            conn.disconnect();
         }
      }

      private AudioItem newTrack(String uri, String title, String description, AudioItem.TrackType type) {
         // Every track built here takes the expander's defaultArtist, defaultAlbum and
         // defaultYear.
         AudioItem item = new AudioItem(uri, title, description, type);
         item.artist = defaultArtist;
         item.album = defaultAlbum;
         item.year = defaultYear;
         return item;
      }

      private static String at(String[] values, int i) {
         // A null array or an index past its end gives "" rather than throwing.
         return values != null && i < values.length ? values[i] : "";
      }

      /** The playlist, or null when expanding failed or was cancelled. */
      public Playlist build() {
         if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
            return null;
         }
         // The Playlist constructor copies tracks, so later changes to the expander do not affect
         // the built list.
         Playlist playlist = new Playlist(tracks);
         playlist.copyInfoFrom(this);
         playlist.expandMode = expandMode;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         // An out-of-range currentIndex is ignored, leaving track 0 current, or -1 for an empty
         // list.
         playlist.setCurrentIndex(currentIndex);
         // Shuffled after the current track is set, so the shuffle order starts with it.
         if (shuffleMode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
         return playlist;
      }

      public synchronized void cancel() {
         state = ExpanderState.CANCELLED;
      }

      public boolean isCancelled() {
         return state == ExpanderState.CANCELLED;
      }

      public boolean isPending() {
         return state == ExpanderState.PENDING;
      }

      public boolean isRunning() {
         return state == ExpanderState.RUNNING;
      }
   }

   // ===== Loader =====

   /**
    * Reads and writes a playlist as a JSON file in app storage. load reads the file and its
    * timestamp (when it was saved), readPlaylist then gives the playlist; save writes one.
    * A state of CANCELLED, set from another thread, stops it before its next step.
    */
   public static class PlaylistLoader {
      public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

      /**
       * Public and volatile so another thread can set CANCELLED directly; end never overwrites
       * that value.
       */
      public volatile LoaderState state = LoaderState.PENDING;
      /** When the file read by load was saved, in milliseconds since 1970. */
      public long timestamp;

      /**
       * The playlist given to the constructor for save, or the one readPlaylist built.
       */
      private Playlist playlist;
      /**
       * Parsed file content; null until load succeeds, and readPlaylist cannot run without it.
       */
      private JSONObject json;

      public PlaylistLoader() {
      }

      /** A loader that saves {@code playlist}. */
      public PlaylistLoader(Playlist playlist) {
         this.playlist = playlist;
      }

      /**
       * Reads the saved file and its timestamp. A file that is not a playlist file sets the state
       * to FAILED without throwing.
       *
       * @throws FileNotFoundException when there is no such file
       */
      public void load(Context context, String fileName) throws IOException {
         // A cancelled loader reads nothing and leaves json as it was.
         if (isCancelled()) {
            return;
         }
         state = LoaderState.READING;
         String text;
         try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
               bytes.write(buf, 0, n);
            }
            // Decoded as UTF-8, the charset save writes with.
            text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
         } catch (IOException e) {
            // A missing file or read error marks the loader FAILED and still reaches the caller.
            end(LoaderState.FAILED);
            throw e;
         }
         try {
            json = new JSONObject(text);
            // A file without a numeric timestamp is refused: json is cleared and the state becomes
            // FAILED, so readPlaylist then throws.
            timestamp = json.getLong("timestamp");
         } catch (JSONException e) {
            json = null;
            end(LoaderState.FAILED);
         }
      }

      /** The playlist of the file read by load. */
      public Playlist readPlaylist(Context context) throws IOException {
         if (json == null) {
            throw new IOException("No playlist file read");
         }
         try {
            // Rebuilt through an expander so build applies the saved modes, current index and, for
            // SHUFFLE, a fresh shuffle that the saved order then replaces.
            PlaylistExpander expander = new PlaylistExpander(context);
            JSONObject info = json.getJSONObject("info");
            // Only info fields present in the file are set; the others keep the expander's values.
            for (Field field : infoFields()) {
               if (info.has(field.getName())) {
                  expander.setInfo(field, info.getString(field.getName()));
               }
            }
            JSONArray items = json.getJSONArray("tracks");
            for (int i = 0; i < items.length(); i++) {
               JSONObject t = items.getJSONObject(i);
               // uri and type are required, title and description default to ""; a type name
               // TrackType does not know throws IllegalArgumentException, caught below.
               AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                     t.optString("description"), AudioItem.TrackType.valueOf(t.getString("type")));
               // Missing artist, album or year are read as null; the defaults newTrack applies are
               // not used here.
               item.artist = t.has("artist") ? t.getString("artist") : null;
               item.album = t.has("album") ? t.getString("album") : null;
               item.year = t.has("year") ? t.getString("year") : null;
               // Added to the list directly, so saved types are kept as written and not parsed
               // again from the uri.
               expander.tracks.add(item);
            }
            expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expander.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            expander.currentIndex = json.getInt("currentIndex");
            // The expander is still PENDING here, so build does not return null.
            Playlist result = expander.build();
            JSONArray order = json.getJSONArray("order");
            // Example: a saved order {2, 0, 1} for three tracks replaces the built order; when the
            // length differs from the track count the built order stays.
            if (order.length() == result.order.length) {
               for (int i = 0; i < order.length(); i++) {
                  result.order[i] = order.getInt(i);
               }
            }
            playlist = result;
            end(LoaderState.DONE);
            return result;
         } catch (JSONException | IllegalArgumentException e) {
            // Missing keys and bad enum names both end as FAILED with an IOException.
            end(LoaderState.FAILED);
            throw new IOException("Not a playlist file", e);
         }
      }

      /** Writes the playlist given to the constructor to {@code fileName}, stamped with now. */
      public void save(Context context, String fileName) throws IOException {
         // A cancelled loader writes nothing.
         if (isCancelled()) {
            return;
         }
         state = LoaderState.WRITING;
         try {
            JSONObject out = new JSONObject();
            out.put("timestamp", System.currentTimeMillis());
            JSONObject info = new JSONObject();
            for (Field field : infoFields()) {
               String value = playlist.getInfo(field);
               // Null info values are left out, and load then leaves those fields at the
               // expander's values.
               if (value != null) {
                  info.put(field.getName(), value);
               }
            }
            out.put("info", info);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.tracks) {
               JSONObject t = new JSONObject();
               t.put("uri", item.uri);
               t.put("title", item.title);
               t.put("description", item.description);
               t.put("type", item.type.name());
               // putOpt skips null values, matching the optional artist, album and year that load
               // reads back as null.
               t.putOpt("artist", item.artist);
               t.putOpt("album", item.album);
               t.putOpt("year", item.year);
               items.put(t);
            }
            out.put("tracks", items);
            JSONArray order = new JSONArray();
            // The shuffle order is written even in SEQUENTIAL mode, so switching to SHUFFLE after
            // a load resumes it.
            for (int i : playlist.order) {
               order.put(i);
            }
            out.put("order", order);
            out.put("shuffleMode", playlist.shuffleMode.name());
            out.put("repeatMode", playlist.repeatMode.name());
            out.put("expandMode", playlist.expandMode.name());
            out.put("currentIndex", playlist.currentIndex);
            // MODE_PRIVATE replaces any earlier file of that name in app storage.
            try (OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
               os.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
            end(LoaderState.DONE);
         } catch (JSONException | IOException | RuntimeException e) {
            end(LoaderState.FAILED);
            // A loader made without a playlist fails here as well, its NullPointerException
            // wrapped in an IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
         }
      }

      /**
       * Same rule as the expander's finish: a CANCELLED state set by another thread stays.
       */
      private synchronized void end(LoaderState end) {
         if (state != LoaderState.CANCELLED) {
            state = end;
         }
      }

      public boolean isCancelled() {
         return state == LoaderState.CANCELLED;
      }

      public boolean isPending() {
         return state == LoaderState.PENDING;
      }

      public boolean isRunning() {
         return state == LoaderState.READING || state == LoaderState.WRITING;
      }

      public boolean isReading() {
         return state == LoaderState.READING;
      }

      public boolean isWriting() {
         return state == LoaderState.WRITING;
      }

      public boolean hasFailed() {
         return state == LoaderState.FAILED;
      }
   }
}
