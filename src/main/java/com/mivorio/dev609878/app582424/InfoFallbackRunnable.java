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
    Audio623166.dismissInfoPlaceholder(activity);
    Audio623166.resetInfoState(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio623166.refreshInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  final Audio623166 activity;
  final AudioItem item;
}
