/*
 * Ties one AudioItem to a ShoutcastInfoTask request. On success the item and info go to the
 * activity's showTrackInfo, and on failure raw text can be left in lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

/**
 * Forwards loaded stream info for item to the owning screen's track info display.
 */
final class Audio623104ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {

    final Audio623104 activity;
    final AudioItem item;

    Audio623104ShoutcastLoadListener(Audio623104 audio623104, AudioItem audioItem)
    {
        activity = audio623104;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String text, int errorCode)
    {
        // Other codes leave lastBadHtml unchanged, so it may still hold text from an earlier
        // failure.
        if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP)
        {
            activity.lastBadHtml = text;
        }
    }
}
