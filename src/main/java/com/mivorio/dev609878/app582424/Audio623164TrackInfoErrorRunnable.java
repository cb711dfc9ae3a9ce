/*
 * Ends a failed track info fetch on an Audio623164 activity with a long toast. The track info
 * fields and showingTrackInfo are not touched.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623164TrackInfoErrorRunnable
    implements Runnable
{

    final Audio623164 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed before the message appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio623164TrackInfoErrorRunnable(Audio623164 audio623164)
    {
        outer = audio623164;
    }
}
