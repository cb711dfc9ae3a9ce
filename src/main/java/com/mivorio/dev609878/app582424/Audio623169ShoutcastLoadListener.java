/*
 * Callback for a stream info load on one item. On success it hands the activity, the item and the
 * info to Audio623169.access$3100. On an error of type -3 or -1 it stores the message in the
 * activity's streamInfoError, where a later kept error overwrites it.
 */
package com.mivorio.dev609878.app582424;

final class Audio623169ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623169 activity;
    final AudioItem item;

    Audio623169ShoutcastLoadListener(Audio623169 audio623169, AudioItem audioItem) {
        activity = audio623169;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo si) {
        Audio623169.access$3100(activity, item, si);
    }

    @Override
    public final void onError(String errorMsg, int type) {
        // Only these two types keep the message; any other error type is dropped.
        if (type == -3 || type == -1) {
            activity.streamInfoError = errorMsg;
        }
    }
}
