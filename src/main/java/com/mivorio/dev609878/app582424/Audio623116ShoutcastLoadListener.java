/*
 * Links one AudioItem to a ShoutcastInfoTask request on Audio623116. A loaded result goes to
 * showTrackInfo with the item, and an error can leave its text in lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

final class Audio623116ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623116 audio;
    final AudioItem item;

    Audio623116ShoutcastLoadListener(Audio623116 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcast) {
        audio.showTrackInfo(this.item, shoutcast);
    }

    /**
     * Only ERROR_BAD_PAGE and ERROR_HTTP record the text in lastBadHtml. Any other status is ignored.
     */
    @Override
    public final void onError(String text, int errorCode) {
        // Both branches do the same store, and the new text replaces whatever an earlier failure
        // left there.
        if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE) this.audio.lastBadHtml = text;
        else if (errorCode == ShoutcastInfoTask.ERROR_HTTP) this.audio.lastBadHtml = text;
    }
}
