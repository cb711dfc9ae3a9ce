package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623155TrackInfoErrorRunnable
    implements Runnable
{
    final Audio623155 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first, then a long toast is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio623155TrackInfoErrorRunnable(Audio623155 audio623155)
    {
        this$0 = audio623155;
    }
}
