/*
 * Runs when a track-info lookup fails. It needs only the activity, which is used both to remove
 * dialog 3 and as the toast's context.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623132TrackInfoErrorRunnable implements Runnable {

    final Audio623132 activity;

    Audio623132TrackInfoErrorRunnable(Audio623132 audio623132) {
        activity = audio623132;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Failure path: dialog 3 is closed and only a long toast is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
