package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623159TrackInfoErrorRunnable implements Runnable {
    final Audio623159 this$0;
    
    Audio623159TrackInfoErrorRunnable(final Audio623159 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
