/*
 * Failure path for Audio623153: it closes dialog 3 and reports by toast, while trackInfoReady and
 * the trackInfo fields stay as they were.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623153TrackInfoErrorRunnable
    implements Runnable
{
    final Audio623153 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio623153TrackInfoErrorRunnable(Audio623153 activity)
    {
        audio = activity;
    }
}
