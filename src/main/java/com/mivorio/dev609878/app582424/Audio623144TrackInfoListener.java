/*
 * Loads a track-info lookup into the owning Audio623144's trackInfo fields, taking title and
 * description from the AudioItem captured at construction, and ends by showing dialog 2 in place
 * of dialog 3.
 */
package com.mivorio.dev609878.app582424;

final class Audio623144TrackInfoListener implements TrackInfoListener {
    final Audio623144 audio;
    final AudioItem item;

    Audio623144TrackInfoListener(Audio623144 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio623144.access$4900(audio);
        audio.trackInfoTitle = item.title;
        // A null trackInfo yields empty artist, album and year strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio623144.access$4700(audio);
        // Set only once access$4700 has run on the filled fields.
        audio.showingTrackInfo = true;
        Audio623144.access$5100(audio);
        audio.showDialog(2);
    }
}
