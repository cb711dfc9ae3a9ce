/*
 * Dismisses dialog 3 on the Audio623130 screen and shows a long toast saying the track info could
 * not be loaded.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable
    {
    final Audio623130 audio;

    TrackErrorRunnable(Audio623130 audio)
    {
    this.audio = audio;
    }

    @Override
    public final void run()
    {
    audio.removeDialog(3);
    Toast.makeText(
    audio,
    R.string.unable_to_get_track_info,
    Toast.LENGTH_LONG
    ).show();
    }
    }
