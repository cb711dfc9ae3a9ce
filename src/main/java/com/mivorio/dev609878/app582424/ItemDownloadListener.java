package com.mivorio.dev609878.app582424;

/**
 * Stores the failed response on the activity only for codes -3 and -1; other errors and successes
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
  public final void onLoaded( ShoutcastInfo st ) {
    activity.showTrackInfo(item, st);
  }

  @Override
  public final void onError( String text, int errorCode ) {
    // keep the response only for error codes -3 and -1
    if (errorCode == -3 || errorCode == -1) {
      activity.lastBadHtml = text;
    }
  }
}
