/*
 * Failure path for a track-info lookup. It closes dialog 3 and shows a toast, leaving
 * showTrackInfo and the info fields unchanged.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623129TrackInfoErrorRunnable implements Runnable {
    final Audio623129 audio;

    Audio623129TrackInfoErrorRunnable(final Audio623129 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
