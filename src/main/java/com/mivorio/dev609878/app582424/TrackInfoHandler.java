/*
 * Takes a TrackInfo lookup result for one AudioItem, copies it into the owner's trackInfo fields
 * and opens dialog 2; title and location always come from the item.
 */
package com.mivorio.dev609878.app582424;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audio623119 owner;
    final AudioItem item;

    TrackInfoHandler(Audio623119 audioActivity, AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.updateVolumeTempLeft();

        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and genre set to empty
        // strings; comment is empty in both cases.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        owner.updateOrientation();
        owner.trackInfoShown = true;
        owner.setTrackInfoProviderInUse();
        owner.showDialog(2);
    }
}
