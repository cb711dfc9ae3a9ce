/*
 * Listener for a ShoutcastInfoTask that passes the loaded info together with its item to the
 * activity's showTrackInfo.
 */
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
  public final void onError(String text, int errorCode)
  {
    // Only bad-page and HTTP errors store the returned text in lastBadHtml; any other error code
    // is ignored.
    if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP)
    {
      activity.lastBadHtml = text;
      return;
    }
  }

  final Audio623166 activity;
  final AudioItem item;
}
