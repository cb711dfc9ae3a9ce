/*
 * Failure path for a track-info lookup. It closes dialog 3 and reports the error. Every trackInfo
 * field and showingTrackInfo keep the values they had before.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623117TrackInfoErrorRunnable implements Runnable {
	final Audio623117 activity;

	Audio623117TrackInfoErrorRunnable(Audio623117 audio_623117) {
		activity = audio_623117;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast; no track-info dialog is opened.
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
