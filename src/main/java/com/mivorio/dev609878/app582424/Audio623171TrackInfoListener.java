/*
 * Callback for a track info lookup on one item in Audio623171. It removes dialog 3 and runs
 * clearTrackInfo before writing any field. Title and description come from the item and artist,
 * album and year from trackInfo, while shoutcast is always blank. Compared with the runnable,
 * prepareTrackInfoDialog comes after the fields are written, not before.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fills the track info fields from the lookup result and then shows dialog 2.
 */
final class Audio623171TrackInfoListener implements TrackInfoListener
{
    final Audio623171 audio;
    final AudioItem item;
    
    Audio623171TrackInfoListener(final Audio623171 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio623171.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are blanked rather than left from a previous
        // item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Views are refreshed and the flag set before the dialog is prepared and shown.
        Audio623171.refreshTrackInfoViews(this.audio);
        // The flag is set before prepareTrackInfoDialog, so that method already sees
        // showingTrackInfo as true.
        this.audio.showingTrackInfo = true;
        Audio623171.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
