/*
 * Receives the result of a Shoutcast info lookup for one AudioItem on behalf of an Audio623155
 * activity. A loaded result goes with the item to showTrackInfoDialog, while an error message is
 * kept only for two codes.
 */
package com.mivorio.dev609878.app582424;

final class Audio623155ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623155 activity;
    final AudioItem item;

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Other error codes are dropped, so lastBadHtml keeps whatever an earlier failure stored.
        if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
            activity.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfoDialog(item, shoutcastinfo);
    }

    Audio623155ShoutcastLoadListener(Audio623155 audio623155, AudioItem audioitem)
    {
        activity = audio623155;
        item = audioitem;
    }
}
