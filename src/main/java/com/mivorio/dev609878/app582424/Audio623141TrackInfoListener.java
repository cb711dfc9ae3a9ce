/*
 * Receives the result of a track-info lookup for one item, which may be null, and shows it in
 * dialog 2. Here the result supplies title, artist and album, while infoItemTitle and infoItemPath
 * come from the item.
 */
package com.mivorio.dev609878.app582424;

final class Audio623141TrackInfoListener implements TrackInfoListener {
    final Audio623141 audio;
    final AudioItem item;

    Audio623141TrackInfoListener( Audio623141  audio1, AudioItem audioItem1) {
        audio = audio1;
        item = audioItem1;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The order matters: dialog 3 is removed and the task is stopped before the fields are
        // filled, and the task is released only after the dialog is updated.
        audio.removeDialog(3);
        audio.stopTrackInfoTask();
        audio.infoItemTitle = item.title;
        if (trackInfo != null) {
            audio.infoTitle = trackInfo.title;
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
        } else {
            // A null result blanks title, artist and album. infoComment is cleared in both cases.
            audio.infoComment = (audio.infoTitle = (audio.infoArtist = (audio.infoAlbum = "")));
        }
        // Reassigned after the branch, so infoComment is blank even when the result was not null.
        audio.infoComment = "";
        audio.infoItemPath = item.path;
        audio.updateTrackInfoDialog();
        // trackInfoShown is set after updateTrackInfoDialog and before releaseTrackInfoTask.
        audio.trackInfoShown = true;
        audio.releaseTrackInfoTask();
        audio.showDialog(2);
    }
}
