package com.mivorio.dev609878.app582424;

final class ItemLoadCallback implements ShoutcastInfoTask.LoadListener
{
  ItemLoadCallback(Audio623166 audio623166, AudioItem audioitem)
  {
    activity = audio623166;
    item = audioitem;
  }

  @Override
  public final void onLoaded(ShoutcastInfo shoutcastinfo)
  {
    activity.showTrackInfo(item, shoutcastinfo);
  }

  @Override
  public final void onError(String bad_html, int i)
  {
    // Only these two codes keep the stream's URL in lastBadHtml. Any other code is ignored.
    if (i == 0xfffffffd || i == 0xffffffff)
    {
      activity.lastBadHtml = bad_html;
      return;
    }
  }

  final Audio623166 activity;
  final AudioItem item;
}
