/*
 * Completes a track-info lookup for one item, with a result that may be null. Here the result
 * supplies artist, title and album. infoItemTitle and infoDescription come from the item, and
 * infoComment is always blank.
 */
package com.mivorio.dev609878.app582424;

final class Audio623134TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio623134 audio;
    Audio623134TrackInfoListener(Audio623134 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Fields are filled before access$4700 runs and before trackInfoReady is set.
        audio.removeDialog(3);
        Audio623134.access$4900(audio);
        audio.infoItemTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoTitle = trackInfo.title;
            audio.infoAlbum = trackInfo.album;
        } else {
            audio.infoArtist = "";
            audio.infoTitle = "";
            audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio623134.access$4700(audio);
        // Must be set before showDialog(2).
        audio.trackInfoReady = true;
        // access$5100 runs after trackInfoReady is set. The runnable without info calls it before
        // any field is filled.
        Audio623134.access$5100(audio);
        audio.showDialog(2);
    }
}
