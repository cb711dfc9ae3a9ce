/*
 * Runnable for Audio623110 that removes dialog 3 and reports the failure with a long toast.
 * trackInfoLoaded stays as it was.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a toast instead of dialog 2, leaving the track fields
 * unchanged.
 */
final class Audio623110TrackInfoErrorRunnable implements Runnable{
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
   
	Audio623110TrackInfoErrorRunnable(final Audio623110 audio623110) {
		outer = audio623110;
	}
   
	final Audio623110 outer;
}
