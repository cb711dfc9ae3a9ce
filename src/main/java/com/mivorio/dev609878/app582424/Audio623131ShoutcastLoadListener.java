/*
 * Forwards the stream-info result of one item's load to the activity. On ERROR_BAD_PAGE or
 * ERROR_HTTP it stores the error text in lastFailedUrl; other codes are dropped.
 */
package com.mivorio.dev609878.app582424;

/**
 * Bound to one item. A successful stream-info result goes to showTrackInfo for that item.
 */
final class Audio623131ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener
{
  final Audio623131 outer;
  final AudioItem item;
  
  Audio623131ShoutcastLoadListener(Audio623131 audio623131, AudioItem audioItem)
  {
    outer = audio623131;item = audioItem;
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    outer.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String text, int errorCode)
  {
    // Any other error code leaves lastFailedUrl holding the text from the last matching error.
    if ((errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE) || (errorCode == ShoutcastInfoTask.ERROR_HTTP)) {
      outer.lastFailedUrl = text;
    }
  }
}
