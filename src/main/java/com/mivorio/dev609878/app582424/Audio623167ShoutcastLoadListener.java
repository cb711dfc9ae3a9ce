/*
 * On success, the activity, the item and the loaded info go to the static
 * Audio623167.showTrackInfo. An error never shows anything; at most it replaces the activity's
 * lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

/**
 * Reports stream info for one item back to the activity.
 */
final class Audio623167ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {

    final Audio623167 _this;
    final AudioItem item;

    Audio623167ShoutcastLoadListener(Audio623167 activity, AudioItem item) {
        this._this = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        Audio623167.showTrackInfo(this._this, this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; other errors are dropped.
        if (code == -3 || code == -1) {
            // Each kept error overwrites the previous message, so the last one wins.
            this._this.lastBadHtml = message;
        }
    }
}
