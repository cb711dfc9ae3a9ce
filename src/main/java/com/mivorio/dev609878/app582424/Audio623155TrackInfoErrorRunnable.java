/*
 * Ends a failed track info request on an Audio623155 activity by dropping dialog 3 and showing a
 * long toast. Unlike the success paths, it leaves infoTask, pendingItem and the info fields
 * untouched.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623155TrackInfoErrorRunnable
    implements Runnable
{
    final Audio623155 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first, then a long toast is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio623155TrackInfoErrorRunnable(Audio623155 audio623155)
    {
        activity = audio623155;
    }
}
