package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623165TrackInfoErrorRunnable
  implements Runnable
{
  final Audio623165 this$0;

  Audio623165TrackInfoErrorRunnable(Audio623165 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
