/*
 * Failure path for Audio623151. Unlike the listener and the fallback, it leaves trackInfoLoader
 * and pendingTrackInfoItem unchanged.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623151TrackInfoErrorRunnable
  implements Runnable
{
  final Audio623151 owner;

  Audio623151TrackInfoErrorRunnable(Audio623151 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and reports that no track info could be obtained.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
