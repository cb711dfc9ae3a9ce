/*
 * Displays dialog 2 for one item on an Audio623159 activity when there is no lookup result, using
 * only the item's title and description.
 */
package com.mivorio.dev609878.app582424;

final class Audio623159ShowTrackInfoRunnable implements Runnable {
    final Audio623159 activity;
    final AudioItem item;
    
    Audio623159ShowTrackInfoRunnable(final Audio623159 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same as the listener path but with no lookup. Here the pending item is cleared before
        // the fields are set.
        this.activity.removeDialog(3);
        // trackInfoTask and trackInfoItem are cleared so that the activity no longer holds the
        // request.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        // Artist, album, year and shoutcast are blanked rather than left over from an earlier
        // item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll restarts at 0, and showingTrackInfo is set before dialog 2 is shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
