/*
 * Runnable that shows track info built only from the item's own title and description. It empties
 * the artist, album, year and shoutcast fields, clears the pending task and item, and resets the
 * scroll before showing dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class InfoFallbackRunnable
  implements Runnable
{

  InfoFallbackRunnable(Audio623166 audio623166, AudioItem audioitem)
  {
    activity = audio623166;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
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

  final Audio623166 activity;
  final AudioItem item;
}
