/*
 * Shows dialog 2 for an item that has no loaded tag data. After dialog 3 is removed, infoTask and
 * trackInfoItem are cleared, title and description come from the item, and every other trackInfo
 * field is blanked.
 */
package com.mivorio.dev609878.app582424;

final class Audio623132ShowTrackInfoRunnable implements Runnable {

    final Audio623132 activity;
    final AudioItem item;

    Audio623132ShowTrackInfoRunnable(Audio623132 audio623132, AudioItem audioitem) {
        activity = audio623132;
        item = audioitem;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for the new item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
