/*
 * Runnable for one item that replaces dialog 3 with dialog 2. It runs Audio623171.clearTrackInfo
 * and prepareTrackInfoDialog first, then writes title and description from the item and empty
 * strings to artist, album, year and shoutcast. It then calls refreshTrackInfoViews and sets
 * showingTrackInfo just before showDialog(2).
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows item title and description only, with the other track fields blanked.
 */
final class Audio623171ShowTrackInfoRunnable implements Runnable
{
    final Audio623171 audio;
    final AudioItem item;
    
    Audio623171ShowTrackInfoRunnable(final Audio623171 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio623171.clearTrackInfo(this.audio);
        // Prepared before the fields are filled, unlike the TrackInfoListener path.
        Audio623171.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio623171.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
