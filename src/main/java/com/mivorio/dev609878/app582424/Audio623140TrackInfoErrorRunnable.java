/*
 * Failure path of a track-info lookup: dialog 3 is removed on the activity, which then serves as
 * the context of the unable_to_get_track_info toast.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

// implements Runnable
final class Audio623140TrackInfoErrorRunnable implements Runnable
	{

	Audio623140TrackInfoErrorRunnable(Audio623140 audio)
		{
		this.audio = audio;
		}

	@Override
	public final void run()
		{
		this.audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
		}

	private final Audio623140 audio;
	}
