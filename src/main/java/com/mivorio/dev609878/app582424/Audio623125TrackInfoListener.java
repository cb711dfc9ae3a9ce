/*
 * Receives the lookup result for one AudioItem. Title and description always come from the item;
 * only artist, album and year can come from the TrackInfo.
 */
package com.mivorio.dev609878.app582424;

/**
 * Runs when track info arrives for an item. It ends the lookup, fills the track info fields
 * and shows the track info dialog.
 */
final class Audio623125TrackInfoListener implements TrackInfoListener {
  final Audio623125 audio;
  final AudioItem item;
  
  Audio623125TrackInfoListener(Audio623125 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    // trackInfoTask is cleared at once, but pendingTrackInfoItem is cleared only just before
    // dialog 2 is requested.
    audio.trackInfoTask = null;
    
    audio.trackInfoTitle = item.title;
    
    // A null trackInfo blanks artist, album and year instead of keeping the previous track's
    // values.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    
    audio.trackInfoDescription = item.description;
    // The scroll value is zeroed for each item, as in the runnable path.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingTrackInfoItem = null;
    audio.showDialog(2);
  }
}
