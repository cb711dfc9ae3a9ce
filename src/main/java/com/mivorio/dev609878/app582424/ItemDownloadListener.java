package com.mivorio.dev609878.app582424;

/**
 * Stores the failed response on the activity only for ERROR_BAD_PAGE and ERROR_HTTP; other errors and successes
 * leave lastBadHtml unchanged.
 */
final class ItemDownloadListener implements ShoutcastInfoTask.LoadListener {

  final Audio623138 activity;
  final AudioItem item;

  ItemDownloadListener( Audio623138 activity, AudioItem item ) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded( ShoutcastInfo info ) {
    activity.showTrackInfo(item, info);
  }

  @Override
  public final void onError( String text, int errorCode ) {
    if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
      activity.lastBadHtml = text;
    }
  }
}
