/*
 * Failure path for Audio623149; no dialog field or trackInfoReady is changed, so the only effects
 * are the closed dialog 3 and the toast.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports by toast that track info could not be fetched.
 */
final class Audio623149TrackInfoErrorRunnable implements Runnable {
	final Audio623149 owner;

	Audio623149TrackInfoErrorRunnable(Audio623149 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}
}
