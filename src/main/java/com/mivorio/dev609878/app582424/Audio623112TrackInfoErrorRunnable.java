/*
 * Failure path for Audio623112. It removes dialog 3 and shows a long toast, without touching the
 * trackInfo fields or showingTrackInfo, so dialog 2 stays closed.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623112TrackInfoErrorRunnable
	implements Runnable
{
    final Audio623112 outer;

    Audio623112TrackInfoErrorRunnable(Audio623112 audio623112)
    {
        outer = audio623112;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is dismissed first; the 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
