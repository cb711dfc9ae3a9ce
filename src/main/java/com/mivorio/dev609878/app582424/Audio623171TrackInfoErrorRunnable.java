/*
 * Failure path of a track info lookup: no track info field and no showingTrackInfo flag of the
 * activity changes, so dialog 2 is not shown from here.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info is unavailable.
 */
final class Audio623171TrackInfoErrorRunnable implements Runnable
{
    final Audio623171 audio;
    
    Audio623171TrackInfoErrorRunnable(final Audio623171 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
