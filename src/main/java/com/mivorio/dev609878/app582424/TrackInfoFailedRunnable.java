/*
 * Closes the activity's fetching-track-info dialog and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	private final Audio623161 activity;
	TrackInfoFailedRunnable(final Audio623161 activity){
    	this.activity = activity;
    }
	
	@Override
	public final void run(){
		//Dialog 3: fetching track info
		activity.removeDialog(3);
    
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
