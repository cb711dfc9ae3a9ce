/*
 * Callback for a track info lookup on one item. It removes dialog 3 and shows dialog 2. Title and
 * description always come from the item, artist, album and year come from the result, and
 * shoutcast is always blank.
 */
package com.mivorio.dev609878.app582424;

final class Audio623165TrackInfoListener implements TrackInfoListener
{
  final Audio623165 activity;
  final AudioItem item;

  Audio623165TrackInfoListener(Audio623165 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.prepareTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so no values from an earlier item remain.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // Here resetTrackInfoViews runs after refreshTrackInfoViews and the flag, the reverse of the
    // order ShowTrackInfoRunnable uses.
    this.activity.resetTrackInfoViews();
    this.activity.showDialog(2);
  }
}
