/*
 * Runs when a track info request for Audio623145 fails: it closes dialog 3 and shows a long toast,
 * leaving trackInfoReady and the track fields as they were.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Failure path that leaves all track fields untouched.
 */
final class Audio623145TrackInfoErrorRunnable implements Runnable
{
	final Audio623145 audio;

	Audio623145TrackInfoErrorRunnable(Audio623145 audio)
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
