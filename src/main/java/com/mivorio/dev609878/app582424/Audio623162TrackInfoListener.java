/*
 * Fills an Audio623162 activity's info fields from a TrackInfo result for one item and then shows
 * dialog 2. Title and description always come from the item, and infoComment is always blanked.
 */
package com.mivorio.dev609878.app582424;

final class Audio623162TrackInfoListener implements TrackInfoListener {
    final Audio623162 audio;
    final AudioItem item;

    Audio623162TrackInfoListener(Audio623162 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the info fields from trackInfo, or blanks artist, album and genre when it is null.
     * Info is marked ready before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        // access$4900 runs after dialog 3 is removed and before any field is written.
        Audio623162.access$4900(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        }
        else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        // access$4700 runs once all fields hold their values; access$5100 comes only after
        // trackInfoReady is set.
        Audio623162.access$4700(audio);
        audio.trackInfoReady = true;
        Audio623162.access$5100(audio);
        audio.showDialog(2);
    }
}
