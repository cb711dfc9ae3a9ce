/*
 * On success, the activity, the item and the loaded info go to the static
 * Audio623171.showTrackInfo. On error nothing is shown; a kept error only replaces the activity's
 * lastBadHtml, so the last such error wins.
 */
package com.mivorio.dev609878.app582424;

/**
 * Listener for a Shoutcast info lookup on one item. On success it shows the info for that item.
 */
final class Audio623171ShoutcastLoadListener implements ShoutcastInfoLoader.LoadListener
{
    final Audio623171 audio;
    final AudioItem item;
    
    Audio623171ShoutcastLoadListener(final Audio623171 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        Audio623171.showTrackInfo(this.audio, this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Other errors leave any earlier stored HTML in place.
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
