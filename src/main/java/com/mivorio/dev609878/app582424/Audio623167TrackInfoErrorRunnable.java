/*
 * Failure path of a track info lookup: no track info field and no showingTrackInfo flag on the
 * activity is touched, so dialog 2 never appears from here.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623167TrackInfoErrorRunnable implements Runnable {

    final Audio623167 _this;

    Audio623167TrackInfoErrorRunnable(Audio623167 activity) {
        this._this = activity;
    }

    @Override
    public final void run() {
        this._this.removeDialog(3);
        // Closes dialog 3, then shows the message; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this._this, R.string.unable_to_get_track_info, 1).show();
    }

}
