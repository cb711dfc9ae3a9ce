/*
 * Closes dialog 3, clears the pending track info request, fills the activity's track info fields
 * with the item's title and description and blank artist, album, year and Shoutcast values, resets
 * the scroll, then shows dialog 2.
 */
package com.mivorio.dev609878.app582424;

// Runnable to dismiss the progress dialog and show blank track info
final class Audio623168ShowDialogRunnable implements Runnable
{
    final Audio623168 audio;
    final AudioItem item;
    
    Audio623168ShowDialogRunnable(Audio623168 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        
        audio.showingTrackInfo = true;
    	audio.showDialog(2);
    }
}
