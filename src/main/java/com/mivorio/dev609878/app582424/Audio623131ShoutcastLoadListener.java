package com.mivorio.dev609878.app582424;

/**
 * Bound to one item. A successful stream-info result goes to showTrackInfo for that item.
 */
final class Audio623131ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener
{
  final Audio623131 outer;
  final AudioItem item;
  
  Audio623131ShoutcastLoadListener(Audio623131 paramAudio623131, AudioItem paramAudioItem2512)
  {
    outer = paramAudio623131;item = paramAudioItem2512;
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo paramShoutcastInfo)
  {
    outer.showTrackInfo(item, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String text, int errorCode)
  {
    if ((errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE) || (errorCode == ShoutcastInfoTask.ERROR_HTTP)) {
      outer.lastFailedUrl = text;
    }
  }
}
