package com.mivorio.dev609878.app582424;

final class Audio623155ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623155 activity;
    final AudioItem item;

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 store the message on the activity; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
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
