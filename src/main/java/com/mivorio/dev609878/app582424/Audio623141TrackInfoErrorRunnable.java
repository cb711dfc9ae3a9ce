/*
 * Failure path of a track-info lookup: after dialog 3 is removed, the activity shows the
 * unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623141TrackInfoErrorRunnable implements Runnable {
    final Audio623141 audio;

    Audio623141TrackInfoErrorRunnable( Audio623141  audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
