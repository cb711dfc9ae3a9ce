/*
 * PlaylistListener for one AudioItem. Metadata is passed with the item to access$3100, and errors
 * with certain statuses leave their message in errorMessage on the activity.
 */
package com.mivorio.dev609878.app582424;

final class Audio623129ShoutcastLoadListener implements TrackCallbacks.PlaylistListener {
    final Audio623129 audio;
    final AudioItem item;

    Audio623129ShoutcastLoadListener(final Audio623129 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // The item captured at construction travels with the metadata, so the result stays tied to
        // the item that requested it.
        Audio623129.access$3100(this.audio, this.item, trackMetadata);
    }

    @Override
    public final void onError(final String mErrorMessage, final int mErrorStatus) {
        // Only statuses -3 and -1 record the message; all other error statuses are ignored.
        if (-3 == mErrorStatus || -1 == mErrorStatus) {
            this.audio.errorMessage = mErrorMessage;
        }
    }
}
