/*
 * Takes the result of a track-info lookup for one item, which may be null. infoTask is cleared
 * right after dialog 3 is removed, and pendingItem just before dialog 2 is shown. infoTitle and
 * infoDescription come from the item.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fills the info fields from the loaded track, then shows dialog 2.
 */
final class Audio623137TrackInfoListener implements TrackInfoListener {
    final Audio623137 audio;
    final AudioItem audioItem;
    
    Audio623137TrackInfoListener(Audio623137 audio, AudioItem audioItem) {
    	this.audio = audio;
    	this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
    	audio.infoTask = null;
        audio.infoTitle = audioItem.title;
    	// With no track info, artist, album and year are blanked so values from an earlier track
    	// are not shown.
    	if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // infoShoutcast is blanked whether or not a result arrived.
        audio.infoShoutcast = "";
        audio.infoDescription = audioItem.description;
        // infoScrollY restarts at 0 for the new item.
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        // All info fields are set before this call, so the dialog is built from the new values.
        audio.showDialog(2);
    } 
}
