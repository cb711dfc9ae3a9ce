/*
 * Posted when track info for an Audio623147 item cannot be obtained; it changes no info field and
 * does not touch showingTrackInfo, so the previous state stays.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio623147TrackInfoErrorRunnable implements
        Runnable {

    final Audio623147 activity;

    Audio623147TrackInfoErrorRunnable(Audio623147 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
