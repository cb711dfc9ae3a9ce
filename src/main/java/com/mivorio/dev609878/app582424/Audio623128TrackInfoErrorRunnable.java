/*
 * Failure path for a track-info lookup. Only dialog 3 is closed and a toast shown, so
 * showingInfoDialog and the info fields keep their previous values.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623128TrackInfoErrorRunnable
implements Runnable {
    final /* synthetic */Audio623128 this$0;

    Audio623128TrackInfoErrorRunnable(Audio623128 audio623128) {
        this.this$0 = audio623128;
    }

    @Override
    public final void run() {
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay up
        // behind the toast.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
