/*
 * Failure path for an Audio623146 track info request: it closes dialog 3 and then shows a long
 * toast, using the outer activity as context.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623146TrackInfoErrorRunnable implements Runnable {
	final Audio623146 outer;

	Audio623146TrackInfoErrorRunnable(Audio623146 a) {
		outer = a;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
