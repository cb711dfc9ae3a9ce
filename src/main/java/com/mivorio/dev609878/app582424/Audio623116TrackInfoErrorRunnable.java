/*
 * Failure runnable. It removes dialog 3 and shows a long toast, and leaves infoTask, pendingItem
 * and the track fields as they were.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623116TrackInfoErrorRunnable implements Runnable {
    final Audio623116 audio;

    Audio623116TrackInfoErrorRunnable(Audio623116 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
