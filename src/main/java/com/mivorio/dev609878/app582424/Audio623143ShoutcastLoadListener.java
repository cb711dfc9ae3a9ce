/*
 * Forwards the outcome of a stream info load for one AudioItem to Audio623143: a loaded result
 * goes to onTrackInfoReady together with the item it was started for, and an error's text is kept
 * only for two codes.
 */
package com.mivorio.dev609878.app582424;

/**
 * Callback for a stream info load started for one item.
 */
final class Audio623143ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {

     final Audio623143 activity;

     final AudioItem item;

     Audio623143ShoutcastLoadListener(Audio623143 audio623143, AudioItem audioitem) {
            activity = audio623143;
            item = audioitem;
    }

     @Override
     public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        activity.onTrackInfoReady(item, shoutcastinfo);
     }

     @Override
     public final void onError(String text, int errorCode) {
         if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
             // This overwrites any earlier value, so lastBadHtml holds the text of the most recent
             // matching error.
             activity.lastBadHtml = text;
         }
     }
}
