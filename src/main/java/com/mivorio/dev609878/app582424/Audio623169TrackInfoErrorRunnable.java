/*
 * Failure path of a track info lookup in Audio623169. It leaves every track info field and
 * trackInfoUpdated as they were, so dialog 2 is not shown.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623169TrackInfoErrorRunnable implements Runnable {
    final Audio623169 activity;

    Audio623169TrackInfoErrorRunnable(Audio623169 audio623169) {
        activity = audio623169;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and tells the user track info could not be fetched.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
