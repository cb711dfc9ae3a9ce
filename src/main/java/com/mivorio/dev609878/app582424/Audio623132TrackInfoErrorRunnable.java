package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623132TrackInfoErrorRunnable implements Runnable {

    final Audio623132 this$0;

    Audio623132TrackInfoErrorRunnable(Audio623132 audio623132) {
        this$0 = audio623132;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Failure path: dialog 3 is closed and only a long toast is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
