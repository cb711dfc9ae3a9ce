/*
 * On a track info result, closes dialog 3, takes artist, album and year from the result, or blanks
 * when it is null, and title and description from the item. It resets the scroll and Shoutcast
 * text, marks track info as showing, then clears trackInfoItem before showing dialog 2.
 */
package com.mivorio.dev609878.app582424;

// Listener for track info results
final class Audio623168TrackInfoListener implements TrackInfoListener
{
    final Audio623168 audio;
    final AudioItem item;
    
    Audio623168TrackInfoListener(Audio623168 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	audio.removeDialog(3);
        audio.trackInfoTask = null;
        
        audio.trackInfoTitle = item.title;
        
        if (trackInfo != null)
        {
        	// Use track info results
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
        }
        else
        {
        	// Blank track info
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        
        audio.showingTrackInfo = true;
    	audio.trackInfoItem = null;

        audio.showDialog(2);
    }
}
