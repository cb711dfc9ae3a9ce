/*
 * Failure path for Audio623107. It removes dialog 3 and shows a long toast. The infoDialog fields
 * and showingInfoDialog are left untouched, so dialog 2 does not open.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure instead of showing the info dialog.
 */
final class Audio623107TrackInfoErrorRunnable implements java.lang.Runnable {

    Audio623107TrackInfoErrorRunnable(com.mivorio.dev609878.app582424.Audio623107 activity)
    {
        this.activity = activity;
        return;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        return;
    }

    final com.mivorio.dev609878.app582424.Audio623107 activity;
}
