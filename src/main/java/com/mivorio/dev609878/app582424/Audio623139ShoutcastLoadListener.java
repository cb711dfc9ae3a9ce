/*
 * Links a ShoutcastInfoLoader load for one item to the activity. A loaded ShoutcastInfo is passed
 * with the item to Audio623139.access$3100, and a page reported with a matching error code is kept
 * in lastBadHtml, replacing any earlier one.
 */
package com.mivorio.dev609878.app582424;

final class Audio623139ShoutcastLoadListener
  implements ShoutcastInfoLoader.LoadListener
{
  final AudioItem item;
  final Audio623139 audio;

  Audio623139ShoutcastLoadListener(Audio623139 paramAudio623139, AudioItem paramAudioItem)
  {
    this.audio = paramAudio623139;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(ShoutcastInfo shoutcastInfo)
  {
    Audio623139.access$3100(this.audio, this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String page, int errorCode)
  {
    // Only codes -3 and -1 keep the page in lastBadHtml. Other codes are dropped.
    if ((errorCode == -3) || (errorCode == -1))
    {
      audio.lastBadHtml = page;
      return;
    }
  }
}
