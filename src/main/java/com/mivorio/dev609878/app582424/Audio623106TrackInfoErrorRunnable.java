/*
 * Failure path for Audio623106. It removes dialog 3 and shows a long toast, and leaves the
 * trackInfo fields and showingTrackInfo as they were, so dialog 2 is not opened.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio623106TrackInfoErrorRunnable implements Runnable {

   final Audio623106 this$0;

   Audio623106TrackInfoErrorRunnable(Audio623106 audio623106)
   {
      this.this$0 = audio623106;
   }

   @Override
   public final void run()
   {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
   }
}
