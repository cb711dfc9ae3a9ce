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
        // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
