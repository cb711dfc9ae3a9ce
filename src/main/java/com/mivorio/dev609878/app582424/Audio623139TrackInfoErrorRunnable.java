/*
 * Failure path of a track-info lookup. It holds only the activity, on which dialog 3 is removed
 * and which serves as the toast's context.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623139TrackInfoErrorRunnable implements Runnable
{
  final Audio623139 audio;

  Audio623139TrackInfoErrorRunnable(Audio623139 paramAudio623139)
  {
    this.audio = paramAudio623139;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
