/*
 * Routes a stream info load for one item back to Audio623154. A result goes to showTrackInfo with
 * that item, and the text from an ERROR_BAD_PAGE or ERROR_HTTP failure is stored in lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

final class Audio623154ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623154 activity;
    final AudioItem item;

    Audio623154ShoutcastLoadListener(Audio623154 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String text, final int errorCode) {
        if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
            // Any other code leaves lastBadHtml as it was, and a matching one replaces the earlier
            // text.
            activity.lastBadHtml = text;
        }
    }
}
