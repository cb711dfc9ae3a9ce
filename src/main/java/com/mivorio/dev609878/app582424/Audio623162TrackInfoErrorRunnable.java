/*
 * Ends a failed track info fetch on an Audio623162 activity. infoTitle, the other info fields and
 * trackInfoReady are left as they were.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623162TrackInfoErrorRunnable implements Runnable {
    final Audio623162 audio;

    Audio623162TrackInfoErrorRunnable(Audio623162 audio)
    {
        this.audio = audio;
    }

    /**
     * Dismisses dialog 3 and tells the user the track info could not be fetched.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
