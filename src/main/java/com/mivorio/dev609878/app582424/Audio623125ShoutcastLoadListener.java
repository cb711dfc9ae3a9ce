/*
 * Forwards a loaded ShoutcastInfo with its AudioItem to showTrackInfo. On failure it may record
 * the playlistUrl argument in lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

/**
 * Receives the Shoutcast lookup result for one item and passes successful results to the activity.
 */
final class Audio623125ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
  final AudioItem item;
  final Audio623125 audio;
  
  Audio623125ShoutcastLoadListener(Audio623125 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
    audio.showTrackInfo(item, shoutcastInfo);
  }
  
  @Override
  public final void onError(final String playlistUrl, final int errorCode) {
    // Only ERROR_BAD_PAGE and ERROR_HTTP record it. Other codes leave lastBadHtml as it was, and
    // nothing else is done on error.
    if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
      audio.lastBadHtml = playlistUrl;
    }
  }
}
