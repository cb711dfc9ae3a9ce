/*
 * Runnable that replaces dialog 3 with dialog 2, filled only from the item: title and description,
 * with artist, album, genre and comment blanked. It calls access$4900 and access$5100 before the
 * fields are set and access$4700 after them. trackInfoUpdated is set just before showDialog(2).
 */
package com.mivorio.dev609878.app582424;

final class Audio623169ShowTrackInfoRunnable implements Runnable {
    final Audio623169 activity;
    final AudioItem item;

    Audio623169ShowTrackInfoRunnable(Audio623169 audio623169, AudioItem audioItem) {
        activity = audio623169;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio623169.access$4900(activity);
        Audio623169.access$5100(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio623169.access$4700(activity);
        activity.trackInfoUpdated = true;
        activity.showDialog(2);
    }
}
