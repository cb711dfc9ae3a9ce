/*
 * Ends a failed track info fetch on an Audio623159 activity: dialog 3 goes and a long toast
 * appears. trackInfoTask, trackInfoItem and the fields are untouched.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623159TrackInfoErrorRunnable implements Runnable {
    final Audio623159 activity;
    
    Audio623159TrackInfoErrorRunnable(final Audio623159 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
