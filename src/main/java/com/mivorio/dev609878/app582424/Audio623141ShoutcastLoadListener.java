/*
 * Bound to one item. A loaded ShoutcastInfo is passed with that item to the activity's
 * onStreamInfoLoaded, and error text may be kept in streamError, where a later matching error
 * replaces an earlier one.
 */
package com.mivorio.dev609878.app582424;

final class Audio623141ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623141 audio;
    final AudioItem item;

    Audio623141ShoutcastLoadListener( Audio623141  audio2, AudioItem audioItem) {
        audio = audio2;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo s) {
        audio.onStreamInfoLoaded(item, s);
    }

    @Override
    public final void onError(final String error, final int errorCode) {
        // Only error codes -3 and -1 record the message. All other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            audio.streamError = error;
        }
    }
}
