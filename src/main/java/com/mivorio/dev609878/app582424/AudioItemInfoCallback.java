/*
 * Fills Audio623113's track-info fields for one item from a metadata lookup, then shows dialog 2
 * in place of dialog 3.
 */
package com.mivorio.dev609878.app582424;

final class AudioItemInfoCallback implements TrackInfoListener {
    final Audio623113 audio;
    final AudioItem item;

    AudioItemInfoCallback(Audio623113 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // Fields are reset before any are set. When trackInfo is null, only the title and path
        // carry data.
        this.audio.resetTrackInfo();
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
            // The comment is always blank, even when metadata was found.
            this.audio.infoComment = "";
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
            this.audio.infoComment = "";
        }
        this.audio.infoPath = this.item.path;
        this.audio.formatTrackInfo();
        this.audio.showingTrackInfo = true;
        // The view is refreshed after formatTrackInfo, so it shows the new values before dialog 2
        // opens.
        this.audio.updateTrackInfoView();
        this.audio.showDialog(2);
    }
}
