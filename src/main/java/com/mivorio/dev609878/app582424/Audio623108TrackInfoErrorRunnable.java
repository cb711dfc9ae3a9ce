/*
 * Failure path for Audio623108. It removes dialog 3 and shows a long toast, since the 1 passed to
 * makeText is Toast.LENGTH_LONG.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623108TrackInfoErrorRunnable implements Runnable {
	final Audio623108 outer;

	Audio623108TrackInfoErrorRunnable(Audio623108 audio623108) {
		this.outer = audio623108;
	}

	@Override
	public final void run() {
		// Unlike the other paths, track fields and infoLoaded are left unchanged here.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
