/*
 * Posted by Audio623152 when track info cannot be fetched; only the dialog and the toast are
 * affected, and neither the trackInfo fields nor showingTrackInfo change.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Closes the track info loading dialog and shows a long toast saying track info could not be
 * fetched.
 */
final class Audio623152TrackInfoErrorRunnable implements Runnable {
	final Audio623152 activity;

	Audio623152TrackInfoErrorRunnable(final Audio623152 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismiss the track info loading dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
