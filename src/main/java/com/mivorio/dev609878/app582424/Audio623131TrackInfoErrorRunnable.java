/*
 * Failure path of a track-info lookup: it closes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast, with the activity as the toast's context.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623131TrackInfoErrorRunnable
  implements Runnable
{
  final Audio623131 outer;
  
  Audio623131TrackInfoErrorRunnable(Audio623131 audio623131) { outer = audio623131; }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
  }
}
