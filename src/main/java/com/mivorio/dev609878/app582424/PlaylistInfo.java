/*
 * Gives the playlist's descriptive fields one generic copy path through reflection. infoFields
 * picks every public, non-static String field declared on PlaylistInfo itself, and getInfo and
 * setInfo read and write one such field on an instance. copyInfoFrom runs over the whole set, so a
 * newly added public String field is copied with no other change. Fields of subclasses and fields
 * of other types are never part of the set.
 */
package com.mivorio.dev609878.app582424;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The descriptive fields a playlist carries and its expander hands on: the playlist managers copy
 * them from the playlist being expanded onto the {@link Playlist.PlaylistExpander}, whose build()
 * puts them on the new playlist, and the playlist file keeps them. Besides the common ones, each
 * manager carries a few settings of its own; they are kept as they come.
 */
public abstract class PlaylistInfo {
   /** Identifies the playlist, e.g. "Audio623104/playlist_582424_609878_623104". */
   public String id;
   public String title;
   public String description;
   public String author;
   public String artist;
   public String album;
   public String imageUrl;
   public String link;
   /** Class name of the screen that owns the playlist. */
   public String ownerClassName;
   /** Asset folder the asset tracks' uris are relative to; null or "" for none. */
   public String folder;
   /** Used for tracks that have no artist, album, artwork, genre or year of their own. */
   public String defaultArtist, defaultAlbum, defaultArtwork, defaultGenre, defaultYear;
   /**
    * Each of these is copied only because it is a public String; changing a field's type or
    * visibility drops it from copyInfoFrom.
    */
   public String genre, year, copyright, category, extras, sourceUrl, options, items, flags,
         baseUrl, dataDir, userAgent, timeout, type, suffix, subtitle, subject, useShoutCast,
         maxRetriesToConnect, frequencyToCheckTracks, timeoutToConnect, unknownFilePolicy,
         missingFilePolicy, fileFlags, basePath, tracksFile, fileUrl, hashFile, trackTypes, titles,
         descriptions, fileNames, stubImages, stubIcons, stubIconsSmallest, settings, properties,
         metadata, mode, rootDir, extraDir, cacheDir, mediaDir, location, hostInfo,
         albumArtResourceId, customTabIconResId, defaultAlbumResourceId, currentPosition,
         endAction, continuous, ageGroup, dataSource, folderAndArtistId;

   /** The descriptive fields: every public String field of this class. */
   static List<Field> infoFields() {
      List<Field> fields = new ArrayList<>();
      // getDeclaredFields sees only PlaylistInfo's own fields, never a subclass's, whatever the
      // runtime class of the instance; reflection gives them in no set order.
      for (Field field : PlaylistInfo.class.getDeclaredFields()) {
         int mod = field.getModifiers();
         if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && field.getType() == String.class) {
            fields.add(field);
         }
      }
      return fields;
   }

   String getInfo(Field field) {
      try {
         // The fields are public, so IllegalAccessException is not expected; it is rethrown
         // unchecked instead of being passed to callers.
         return (String) field.get(this);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   void setInfo(Field field, String value) {
      try {
         field.set(this, value);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Copies every descriptive field of {@code other} onto this one. */
   void copyInfoFrom(PlaylistInfo other) {
      for (Field field : infoFields()) {
         // Every field is overwritten, nulls included, so a field that is set here but null on
         // other ends up null.
         setInfo(field, other.getInfo(field));
      }
   }
}
