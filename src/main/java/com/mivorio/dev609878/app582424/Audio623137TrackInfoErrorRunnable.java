/*
 * Holds only the activity, which is used to remove dialog 3 and as the Context for the toast.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio623137TrackInfoErrorRunnable implements Runnable {
    final Audio623137 audio;
    
    Audio623137TrackInfoErrorRunnable(Audio623137 audio) {
    	this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first, so the toast appears after it is gone.
        audio.removeDialog(3);
        // Toast needs a thread with a Looper, so this must run on the UI thread.
        Toast.makeText(audio, R.string.unable_to_get_track_info , 
        		Toast.LENGTH_LONG).show();
    } 
}
