/*
 * Failure path for an Audio623154 track info request: it closes dialog 3 and shows a long toast,
 * leaving pendingTask, pendingItem and every track field as they were.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623154TrackInfoErrorRunnable implements Runnable {
    final Audio623154 activity;

    Audio623154TrackInfoErrorRunnable(Audio623154 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
