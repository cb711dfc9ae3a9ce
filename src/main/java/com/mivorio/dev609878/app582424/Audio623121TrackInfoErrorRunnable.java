/*
 * Failure path for a track-info lookup. It closes dialog 3 and shows a long toast, without opening
 * dialog 2 or touching the track fields.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623121TrackInfoErrorRunnable implements Runnable {
	final Audio623121 audio;

	Audio623121TrackInfoErrorRunnable(Audio623121 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}
