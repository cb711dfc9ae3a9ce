/*
 * Failure path of a track info lookup: pendingTask, pendingItem and all track info fields stay as
 * they were, and only dialog 3 and a long toast are involved.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
class Audio623172TrackInfoErrorRunnable implements Runnable {
	final Audio623172	audio;

	Audio623172TrackInfoErrorRunnable(Audio623172 audio623172) {
		audio = audio623172;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
