/*
 * Removes dialog 3 from the given activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio623118 audio;

    ToastErrorRunnable(Audio623118 audio) {
	this.audio = audio;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
 	Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
	toast.show();
    }
}
