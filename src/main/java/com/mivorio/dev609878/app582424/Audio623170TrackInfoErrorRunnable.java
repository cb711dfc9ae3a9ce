/*
 * Runnable for a failed track info lookup: it shows a long toast and leaves infoTask, pendingItem
 * and every track info field untouched.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623170TrackInfoErrorRunnable implements Runnable {
    final Audio623170 outer;


    Audio623170TrackInfoErrorRunnable(Audio623170 audio623170) {
        outer = audio623170;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
