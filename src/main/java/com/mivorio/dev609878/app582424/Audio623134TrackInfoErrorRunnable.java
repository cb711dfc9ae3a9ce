/*
 * Holds only the activity, which is used both to remove dialog 3 and as the toast's context.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast when track info cannot be fetched.
 */
final class Audio623134TrackInfoErrorRunnable implements Runnable {
    final Audio623134 audio;

    Audio623134TrackInfoErrorRunnable(Audio623134 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
