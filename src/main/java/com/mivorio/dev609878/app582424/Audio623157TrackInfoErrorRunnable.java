/*
 * Handles a failed track info lookup on an Audio623157 owner. Unlike the listener and the show
 * runnable, it leaves pendingTask and pendingItem set.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623157TrackInfoErrorRunnable implements Runnable {
	
	final Audio623157 owner;
	Audio623157TrackInfoErrorRunnable(Audio623157 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Getting the track info failed:
		// just remove the loading dialog and show an error message
		owner.removeDialog(3);
		// Uses owner as the Context for the Toast. The track info fields are left as they were.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
