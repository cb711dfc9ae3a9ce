/*
 * Failure path for a track-info lookup. Unlike the success paths, it leaves trackInfoTask,
 * pendingItem and every track field as they were.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623122TrackInfoErrorRunnable implements Runnable {

	final Audio623122 audio;
	
	Audio623122TrackInfoErrorRunnable(Audio623122 audio){
		this.audio = audio;
	}
	
	
	@Override
	public final void run() {
		// Dialog 3 is removed and the failure is shown as a long toast. No player dialog follows.
		audio.removeDialog(3);
		Toast.makeText(
				audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
