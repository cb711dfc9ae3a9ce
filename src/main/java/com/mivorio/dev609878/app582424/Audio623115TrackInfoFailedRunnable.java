/*
 * Removes dialog 3 from the activity and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623115TrackInfoFailedRunnable implements Runnable {
    final Audio623115 activity;

    Audio623115TrackInfoFailedRunnable(Audio623115 audio623115) {
        activity = audio623115;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
