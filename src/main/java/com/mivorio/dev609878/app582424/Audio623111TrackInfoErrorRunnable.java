/*
 * Failure runnable. It removes dialog 3 and shows a long toast, and leaves infoTask, pendingItem
 * and the track fields unchanged.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623111TrackInfoErrorRunnable implements Runnable {
	Audio623111TrackInfoErrorRunnable(Audio623111 audio623111) {
		audio = audio623111;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio623111 audio;
}
