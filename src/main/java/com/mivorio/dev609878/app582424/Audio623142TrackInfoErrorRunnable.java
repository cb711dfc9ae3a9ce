/*
 * Ends a failed track info request on an Audio623142 activity: it removes dialog 3, then shows a
 * long toast with the unable-to-get-track-info message, using the activity as the toast's context.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623142TrackInfoErrorRunnable
    implements Runnable
{

    final Audio623142 audio;

    Audio623142TrackInfoErrorRunnable(Audio623142 audio623142)
    {
        super();
        audio = audio623142;
    }

    @Override
    public final void run()
    {
		audio.removeDialog(3);
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
    }
}
