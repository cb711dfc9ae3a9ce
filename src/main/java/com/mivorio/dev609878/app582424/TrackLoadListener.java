/*
 * Passes ShoutcastInfoTask results for one item back to the activity: a successful load goes to
 * showTrackInfo, while errors are only recorded.
 */
package com.mivorio.dev609878.app582424;

final class TrackLoadListener implements ShoutcastInfoTask.LoadListener
{
    final Audio623109 activity;
    final AudioItem item;

    TrackLoadListener(Audio623109 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }
    @Override
    public final void onError(String text, int errorReason)
    {
        // Only bad-page and HTTP errors keep the returned text in lastBadHtml; any other error
        // reason is ignored with no message shown.
        if (errorReason == ShoutcastInfoTask.ERROR_BAD_PAGE || errorReason == ShoutcastInfoTask.ERROR_HTTP)
        {
            activity.lastBadHtml = text;
        }
    }
}
