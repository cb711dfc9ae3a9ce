/*
 * Forwards a finished Shoutcast lookup for one AudioItem to the activity's showTrackInfo. On
 * failure it keeps the message in lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

/**
 * Passes metadata for one audio item back to the activity.
 */
final class Audio623120ShoutcastLoadListener
        implements ShoutcastInfoTask.LoadListener
{
    final Audio623120 outer;
    final AudioItem audioItem;

    Audio623120ShoutcastLoadListener(Audio623120 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata)
    {
        outer.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only ERROR_BAD_PAGE and ERROR_HTTP store the message. Any other code leaves lastBadHtml
        // holding its previous value.
        if ((code == ShoutcastInfoTask.ERROR_BAD_PAGE) || (code == ShoutcastInfoTask.ERROR_HTTP))
        {
            outer.lastBadHtml = message;
        }
    }
}
