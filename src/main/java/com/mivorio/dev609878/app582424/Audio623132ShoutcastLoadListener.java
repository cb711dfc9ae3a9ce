/*
 * Passes a loaded stream-info result for one item to the activity's showTrackInfo. On
 * ERROR_BAD_PAGE or ERROR_HTTP it stores the error text in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev609878.app582424;

final class Audio623132ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {

    final Audio623132 activity;
    final AudioItem item;

    Audio623132ShoutcastLoadListener(Audio623132 audio623132, AudioItem audioitem) {
        activity = audio623132;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String text, int code) {
        if (code == ShoutcastInfoTask.ERROR_BAD_PAGE || code == ShoutcastInfoTask.ERROR_HTTP) {
            activity.lastBadHtml = text;
        }
    }
}
