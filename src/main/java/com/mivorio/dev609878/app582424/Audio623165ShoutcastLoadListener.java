/*
 * Routes a Shoutcast lookup for one item to an Audio623165 activity, which gets the item and the
 * info through showTrackInfoDialog.
 */
package com.mivorio.dev609878.app582424;

/**
 * Stream info callback for one item. On success it shows that item's track info. ERROR_BAD_PAGE
 * and ERROR_HTTP record the url as lastBadUrl.
 */
final class Audio623165ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener
{
  final Audio623165 activity;
  final AudioItem item;

  Audio623165ShoutcastLoadListener(Audio623165 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Any other error code leaves lastBadUrl holding whatever an earlier failure stored, and this
    // listener never clears it.
    if ((errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE) || (errorCode == ShoutcastInfoTask.ERROR_HTTP))
      this.activity.lastBadUrl = url;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    this.activity.showTrackInfoDialog(this.item, info);
  }
}
