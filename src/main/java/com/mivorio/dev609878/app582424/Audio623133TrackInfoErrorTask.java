/*
 * Failure counterpart of the track-info callback. It holds only the activity, and shows a long
 * toast with the unable_to_get_track_info string once dialog 3 is gone.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

//  Helper to make Toast show error message on UI thread
final class Audio623133TrackInfoErrorTask implements Runnable {
    final Audio623133 outer;

    Audio623133TrackInfoErrorTask(Audio623133 o) {
        outer = o;
    }
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay open after a failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
