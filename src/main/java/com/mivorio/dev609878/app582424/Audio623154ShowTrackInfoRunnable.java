/*
 * Fallback for Audio623154 that opens dialog 2 for an item without looked-up track info.
 */
package com.mivorio.dev609878.app582424;

final class Audio623154ShowTrackInfoRunnable implements Runnable {
    final Audio623154 activity;
    final AudioItem item;

    Audio623154ShowTrackInfoRunnable(Audio623154 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback shows only the item's own title and description, with every other track
        // field blank.
        activity.removeDialog(3);
        // pendingTask and pendingItem are both cleared first, so no request is left recorded once
        // the dialog is shown.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 for each newly shown item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
