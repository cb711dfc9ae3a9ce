/*
 * Failure path of a track-info lookup. It holds only the activity, which serves as the toast's
 * context.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623136TrackInfoErrorRunnable implements Runnable {
    final Audio623136 outer;

    Audio623136TrackInfoErrorRunnable(Audio623136 outercls) {
        outer = outercls;
    }

    @Override
    public final void run() {
        // The pending dialog 3 is closed before the failure toast is shown.
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
