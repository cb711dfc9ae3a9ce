/*
 * Switches Audio623116 from dialog 3 to dialog 2 for an item that has no looked-up tags. It clears
 * infoTask and pendingItem before writing any track field.
 */
package com.mivorio.dev609878.app582424;

final class Audio623116ShowTrackInfoRunnable implements Runnable {
    final Audio623116 audio;
    final AudioItem item;

    Audio623116ShowTrackInfoRunnable(Audio623116 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    /**
     * Shows dialog 2 using only the item's title and description. Every other track field is
     * blanked so stale values are not displayed.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // The scroll position goes back to 0 and showingTrackInfo is set before showDialog(2), so
        // both are in place when the dialog is built.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
