/*
 * Failure path of a track-info lookup: it removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast, with the activity as the toast's context.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623138TrackInfoErrorRunnable implements Runnable {

  final Audio623138 activity;
  
  Audio623138TrackInfoErrorRunnable( Audio623138 activity ) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // dialog 3: progress while fetching track info
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
