/*
 * Passes track metadata callbacks on to the owning Audio623119, tagging each result with the
 * AudioItem it was requested for.
 */
package com.mivorio.dev609878.app582424;

final class PlaylistCallback implements TrackCallbacks.PlaylistListener {
    final Audio623119 owner;
    final AudioItem item;

    PlaylistCallback(Audio623119 audioActivity, AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata result) {
        owner.onTrackMetadata(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep their message in lastErrorMessage; any other error is dropped.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastErrorMessage = message;
        }
    }
}
