/*
 * Shows a finished track-info lookup: artist, album and year come from the TrackInfo, title and
 * description come from the item, and the dialog opens scrolled to the top.
 */
package com.mivorio.dev609878.app582424;

final class TrackInfoLoadListener implements TrackInfoListener {

  final Audio623138 activity;
  final AudioItem item;
  
  TrackInfoLoadListener( Audio623138 activity, AudioItem item ) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackInfo ) {
    // dialog 3: progress while fetching, dialog 2: track info
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with the artist, album and year fields left empty.
    if (null != trackInfo) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.trackInfoScrollY = 0;
    
    activity.showingTrackInfo = true;
    activity.pendingInfoItem = null;
    activity.showDialog(2);
  }

}
