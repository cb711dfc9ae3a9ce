/*
 * Shows dialog 2 for one item when no track info is loaded. Dialog 3 is removed first, infoTask
 * and pendingItem are cleared, and infoScrollY restarts at 0.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fallback that shows only the item's title and description, with every other info field blank.
 */
final class Audio623137ShowTrackInfoRunnable implements Runnable {
    final Audio623137 audio;
    final AudioItem audioItem;
    
    Audio623137ShowTrackInfoRunnable(Audio623137 audio, AudioItem audioItem) {
    	this.audio = audio;
    	this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
    	audio.infoTask = null;
        audio.pendingItem = null;
        audio.infoTitle = audioItem.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = audioItem.description;
        audio.infoScrollY = 0;
        // showingTrackInfo is the last field set, right before the dialog is requested.
        audio.showingTrackInfo = true;
        // The fields are filled before this call, so the dialog shows them.
        audio.showDialog(2);
    } 
}
