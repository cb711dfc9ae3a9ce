/*
 * Closes dialog 3 on an Audio623160 owner and shows a long toast when track info can't be had.
 * url, artist and the other info fields keep their values, and infoLoaded is not set.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623160TrackInfoErrorRunnable implements Runnable {
	final Audio623160 owner;
	
	Audio623160TrackInfoErrorRunnable(final Audio623160 owner) {
		this.owner = owner;
	}
	
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The owner serves as the Context. Toast needs a Looper thread, so this must run on the UI
		// thread.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
