/*
 * Runnable that opens dialog 2 with only the item's title and location, leaving artist, album,
 * genre and comment empty.
 */
package com.mivorio.dev609878.app582424;

final class TrackInfoFallback implements Runnable {
    final Audio623119 owner;
    final AudioItem item;

    TrackInfoFallback(Audio623119 audioActivity, AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.updateVolumeTempLeft();
        owner.setTrackInfoProviderInUse();

        owner.trackInfoTitle = item.title;
        // Every trackInfo field is overwritten, so nothing from an earlier item is left when
        // dialog 2 opens.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        owner.updateOrientation();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
