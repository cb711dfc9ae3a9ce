/*
 * Failure path for a track info lookup. It removes dialog 3 and shows a long toast, and leaves the
 * trackInfo fields and showingTrackInfo as they were.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio623104TrackInfoErrorRunnable implements Runnable {

    final Audio623104 activity;

    Audio623104TrackInfoErrorRunnable(Audio623104 audio623104)
    {
        activity = audio623104;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
