/*
 * Runnable that replaces dialog 3 with dialog 2 built from the item alone: title and description
 * come from the item, while artist, album, year and shoutcast are set to empty strings.
 * refreshTrackInfoViews is called only after every field has been assigned, and showingTrackInfo
 * is set just before showDialog(2).
 */
package com.mivorio.dev609878.app582424;

final class Audio623165ShowTrackInfoRunnable
  implements Runnable
{
  final Audio623165 activity;
  final AudioItem item;

  Audio623165ShowTrackInfoRunnable(Audio623165 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.prepareTrackInfo();
    this.activity.resetTrackInfoViews();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
