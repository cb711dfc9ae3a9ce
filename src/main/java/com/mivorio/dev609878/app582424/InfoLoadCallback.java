/*
 * Listener that fills the activity's track-info fields when a lookup ends, then removes dialog 3
 * and shows dialog 2. The title and description always come from the item, and artist, album and
 * year come from the result.
 */
package com.mivorio.dev609878.app582424;

final class InfoLoadCallback
  implements TrackInfoListener
{

  InfoLoadCallback(Audio623166 audio623166, AudioItem audioitem)
  {
    activity = audio623166;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    // With a null result, artist, album and year are set to empty strings rather than left null.
    if(trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrackInfoItem = null;
    activity.showDialog(2);
  }

  final Audio623166 activity;
  final AudioItem item;
}
