/*
 * Closes the fetch-progress dialog and opens the track-info dialog using only the item's title and
 * description, blanking the artist, album, year and Shoutcast fields and clearing the pending
 * fetch.
 */
package com.mivorio.dev609878.app582424;

final class ShowItemRunnable implements Runnable {

  final Audio623138 activity;
  final AudioItem item;

  ShowItemRunnable( Audio623138 activity, AudioItem item ) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // dialog 3: progress while fetching, dialog 2: track info
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.pendingInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.trackInfoScrollY = 0;
    
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
