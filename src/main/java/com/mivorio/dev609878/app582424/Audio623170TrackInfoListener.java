/*
 * Callback for a track info lookup on one item in Audio623170. It clears outer.infoTask, takes
 * title and description from the item, and takes artist, album and year from the result, blanking
 * them when it is null. It resets trackInfoScrollY to 0, sets showingTrackInfo, and clears
 * pendingItem only just before dialog 2 is shown.
 */
package com.mivorio.dev609878.app582424;

final class Audio623170TrackInfoListener implements TrackInfoListener {
    final Audio623170 outer;
    final AudioItem item;


    Audio623170TrackInfoListener(Audio623170 audio623170, AudioItem audioitem) {
        outer = audio623170;
        
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        if(track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, because this listener never supplies shoutcast data.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
