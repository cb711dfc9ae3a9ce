/*
 * Removes dialog 3 from Audio623114 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable
implements Runnable
{
	final Audio623114 audio;

	AudioTrackInfoErrorRunnable(final Audio623114 audio)
	{
		this.audio = audio;
	}

    @Override
    public final void run()
    {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
