/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio623119 owner;

    TrackInfoErrorNotifier(Audio623119 audioActivity) {
        owner = audioActivity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
