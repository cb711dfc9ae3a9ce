/*
 * On a failed track info request, closes dialog 3 of Audio623144 and shows a long toast, leaving
 * every track field unchanged.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623144TrackInfoErrorRunnable implements Runnable {
    final Audio623144 audio;

    Audio623144TrackInfoErrorRunnable(Audio623144 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
