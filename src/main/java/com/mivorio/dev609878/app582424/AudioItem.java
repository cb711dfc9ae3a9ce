/*
 * Describes a playable source and decides how the rest of the app treats it. TrackType.parse picks
 * the kind from configuration text and falls back to the uri's scheme. The is* checks sort tracks
 * into asset, downloadable and shareable ones. Two items count as the same track by kind and uri
 * alone, never by their texts. The Parcel constructor reads the seven fields in exactly the order
 * writeToParcel writes them.
 */
package com.mivorio.dev609878.app582424;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset path or an http(s) URL), its texts and its
 * {@link TrackType}. Parcelable so it can travel in a Bundle.
 */
public class AudioItem implements Parcelable {

   /** What kind of source a track is. The names are the values of the track_types arrays. */
   public enum TrackType {
      /** A file shipped in the app's assets; the uri is its asset path. */
      ASSET,
      /** A file at an http(s) URL that can be downloaded to the cache. */
      REMOTE,
      /** A live stream at an http(s) URL; it has no end and is never downloaded. */
      LIVE_STREAM,
      /** An M3U playlist at an http(s) URL, replaced by its entries when a playlist is expanded. */
      PLAYLIST;

      public boolean isLiveStream() {
         return this == LIVE_STREAM;
      }

      /**
       * Reads a track_types value ("asset", "remote", "live_stream", "playlist", any case). An
       * empty or unknown value is taken from the uri: http(s) gives REMOTE, anything else ASSET.
       */
      public static TrackType parse(String value, String uri) {
         if (value != null) {
            for (TrackType type : values()) {
               // The value is trimmed and matched without regard to case, so " Live_Stream " gives
               // LIVE_STREAM.
               if (type.name().equalsIgnoreCase(value.trim())) {
                  return type;
               }
            }
         }
         return isWebUri(uri) ? REMOTE : ASSET;
      }
   }

   private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

   public String uri;
   public String title;
   public String description;
   public TrackType type;
   public String artist;
   public String album;
   public String year;

   public AudioItem(String uri, String title, String description, TrackType type) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = type;
   }

   protected AudioItem(Parcel in) {
      uri = in.readString();
      title = in.readString();
      description = in.readString();
      // valueOf throws on a name that is not a TrackType, so the parcel must have been written by
      // writeToParcel.
      type = TrackType.valueOf(in.readString());
      artist = in.readString();
      album = in.readString();
      year = in.readString();
   }

   /** The one empty item, a stand-in for "no track" that callers compare by identity. */
   public static AudioItem empty() {
      return EMPTY;
   }

   /** Whether two items, either of them null, stand for the same track. */
   public static boolean areSame(AudioItem a, AudioItem b) {
      // Two nulls give true through the identity test; exactly one null gives false.
      return a == b || (a != null && a.isSameAs(b));
   }

   static boolean isWebUri(String uri) {
      return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
   }

   /** Same source and same kind of source. */
   public boolean isSameAs(AudioItem other) {
      // Title, description, artist, album and year play no part; two null uris of the same kind
      // match.
      return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
   }

   public boolean isAsset() {
      return type == TrackType.ASSET;
   }

   /** A file at a web address, which the download cache can fetch. */
   public boolean isDownloadable() {
      // A REMOTE item whose uri is an asset-style path such as "songs/a.mp3" is not downloadable.
      return type == TrackType.REMOTE && isWebUri(uri);
   }

   /** The uri is a web address (a file, a stream or a playlist), so it can be shared as a link. */
   public boolean isUrl() {
      return isWebUri(uri);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(uri);
      dest.writeString(title);
      dest.writeString(description);
      // Stored by name so the Parcel constructor can rebuild it with valueOf; type must be set
      // before writing.
      dest.writeString(type.name());
      dest.writeString(artist);
      dest.writeString(album);
      dest.writeString(year);
   }

   public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         return new AudioItem(in);
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}
