/*
 * Failure path for a track-info lookup. It closes dialog 3 and shows a long toast, leaving
 * trackInfoTask, the pending item and the info fields untouched.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623125TrackInfoErrorRunnable implements Runnable {
  final Audio623125 audio;
  
  Audio623125TrackInfoErrorRunnable(Audio623125 audio) {
    this.audio = audio;
  }
  
  /** {@inheritDoc} */
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
