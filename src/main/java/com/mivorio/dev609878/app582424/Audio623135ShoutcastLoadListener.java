/*
 * Passes a loaded stream-info result for one item to showTrackInfoDialog on the activity. Errors
 * with ERROR_BAD_PAGE or ERROR_HTTP store their text in lastBadHtml, and all other codes are
 * ignored.
 */
package com.mivorio.dev609878.app582424;

final class Audio623135ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {

    final AudioItem item;

    Audio623135ShoutcastLoadListener(Audio623135 audio623135, AudioItem audioitem) {
        this.activity = audio623135;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackmetadata) {
        activity.showTrackInfoDialog(item, trackmetadata);
    }

    @Override
    public final void onError(String text, int errorCode) {
        if(errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP)
            activity.lastBadHtml = text;
    }

    /**
     * Declared last, but assigned in the constructor like item.
     */
    final Audio623135 activity;
}
