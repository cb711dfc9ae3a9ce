/*
 * Failure path for a track-info lookup on Audio623127. It never sets infoDialogShown and never
 * requests dialog 2, so the toast alone reports the failure.
 */
package com.mivorio.dev609878.app582424;

final class Audio623127TrackInfoErrorRunnable implements java.lang.Runnable {
	final Audio623127 audio;

	Audio623127TrackInfoErrorRunnable(Audio623127 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast. The info fields are left unchanged.
		audio.removeDialog(3);
		android.widget.Toast.makeText(audio, com.mivorio.dev609878.app582424.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
