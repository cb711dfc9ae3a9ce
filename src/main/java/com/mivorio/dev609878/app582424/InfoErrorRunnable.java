/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class InfoErrorRunnable
  implements Runnable
{

  InfoErrorRunnable(Audio623166 audio623166)
  {
    activity = audio623166;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio623166 activity;
}
