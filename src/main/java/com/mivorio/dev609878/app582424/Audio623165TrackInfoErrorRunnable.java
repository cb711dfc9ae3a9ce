/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows a long toast, and changes
 * no track info field or flag on the activity.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623165TrackInfoErrorRunnable
  implements Runnable
{
  final Audio623165 activity;

  Audio623165TrackInfoErrorRunnable(Audio623165 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
