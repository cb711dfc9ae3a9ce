/*
 * Listens for a Shoutcast info lookup for one item on an Audio623159 activity. A loaded result
 * goes with the item to showTrackInfo. An error is kept in lastBadHtml only for ERROR_BAD_PAGE or
 * ERROR_HTTP, and any other code leaves the field unchanged.
 */
package com.mivorio.dev609878.app582424;

final class Audio623159ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623159 activity;
    final AudioItem item;
    
    Audio623159ShoutcastLoadListener(final Audio623159 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String text, final int errorCode) {
        if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
            this.activity.lastBadHtml = text;
        }
    }
}
