/*
 * Runnable that replaces dialog 3 with dialog 2 for one item by assigning the activity's fields
 * directly, without helper methods. It drops outer.infoTask, resets trackInfoScrollY to 0 so the
 * info opens at the top, and sets showingTrackInfo right before showDialog(2).
 */
package com.mivorio.dev609878.app582424;

final class Audio623170ShowTrackInfoRunnable implements Runnable {
    final Audio623170 outer;
    final AudioItem item;


    Audio623170ShowTrackInfoRunnable(Audio623170 audio623170, AudioItem audioitem) {
        outer = audio623170;
        
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows item title and description only. Unlike the track-info listener,
        // pendingItem is cleared here before the fields are filled.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // Track fields are set to empty strings, not null.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
