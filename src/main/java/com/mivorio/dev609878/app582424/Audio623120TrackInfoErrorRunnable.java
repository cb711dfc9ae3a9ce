/*
 * Failure path for a track-info lookup. It closes dialog 3 and shows a long toast, leaving the
 * track fields untouched and opening no dialog.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623120TrackInfoErrorRunnable
        implements Runnable
{
    final Audio623120 outer;

    Audio623120TrackInfoErrorRunnable(Audio623120 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
