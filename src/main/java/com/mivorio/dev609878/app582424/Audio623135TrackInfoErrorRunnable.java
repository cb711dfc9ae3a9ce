/*
 * Failure path of a track-info lookup: the unable_to_get_track_info string is shown for
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623135TrackInfoErrorRunnable implements Runnable {

    Audio623135TrackInfoErrorRunnable(Audio623135 audio623135) {
        activity = audio623135;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast. The toast uses the activity as its context.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Set once in the constructor; it is the only state this runnable holds.
     */
    final Audio623135 activity;
}
