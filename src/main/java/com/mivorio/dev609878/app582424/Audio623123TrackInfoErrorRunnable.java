/*
 * Failure path for a track-info lookup. It closes dialog 3 and shows the unable_to_get_track_info
 * toast, leaving the info fields and infoReady untouched.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623123TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio623123TrackInfoErrorRunnable(Audio623123 audio623123_this)
    {
        outer = audio623123_this;
    }

    final Audio623123 outer;
}
