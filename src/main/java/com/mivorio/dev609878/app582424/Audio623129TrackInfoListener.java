/*
 * TrackInfoCallback for one AudioItem. It closes dialog 3, runs access$4900, and fills the info
 * fields from the item and the optional TrackInfo. It then runs access$4700, sets showTrackInfo,
 * runs access$5100 and opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623129TrackInfoListener implements TrackInfoCallback {
    final Audio623129 audio;
    final AudioItem item;

    Audio623129TrackInfoListener(final Audio623129 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio623129.access$4900(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year instead of keeping an earlier item's
        // values.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        // infoUrl always comes from the item, and infoComment is always blank.
        this.audio.infoUrl = this.item.url;
        Audio623129.access$4700(this.audio);
        this.audio.showTrackInfo = true;
        Audio623129.access$5100(this.audio);
        // All info fields and showTrackInfo are set before the dialog is shown, because it is
        // built from them.
        this.audio.showDialog(2);
    }
}
