/*
 * Connects a stream info load for one item to Audio623151: a result goes to showTrackInfo together
 * with the item bound at construction.
 */
package com.mivorio.dev609878.app582424;

/**
 * Keeps the HTML of a failed stream info load only for ERROR_BAD_PAGE and ERROR_HTTP; other codes are
 * ignored.
 */
final class Audio623151ShoutcastLoadListener
  implements ShoutcastInfoTask.LoadListener
{
  final Audio623151 owner;
  final AudioItem item;

  Audio623151ShoutcastLoadListener(Audio623151 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String text, int code)
  {
    if ((code == ShoutcastInfoTask.ERROR_BAD_PAGE) || (code == ShoutcastInfoTask.ERROR_HTTP))
    {
      // Each matching error overwrites the previous text, so only the latest one is kept.
      this.owner.lastBadHtml = text;
    }
  }
}
