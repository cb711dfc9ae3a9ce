/*
 * Failure path for an Audio623143 track info request: it closes dialog 3 and shows a long toast,
 * and changes none of the activity's track info fields or pending references.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623143TrackInfoErrorRunnable implements Runnable {

     final Audio623143 activity;

     Audio623143TrackInfoErrorRunnable(Audio623143 audio623143) {
            activity = audio623143;
    }

     @Override
     public final void run() {
        activity.removeDialog(3);
         // Dialog 3 is removed first.
         Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
