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
    // The literal 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio623166 activity;
}
