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
        Audio623168.access$4900(audio);
        
        audio.trackTitle = item.title;
        
        // Blank values replace missing info, so fields from an earlier track are not shown.
        if (trackInfo != null)
        {
        	// Use track info results
        	audio.trackArtist = trackInfo.artist;
        	audio.trackAlbum = trackInfo.album;
        	audio.trackSummary = trackInfo.summary;
        }
        else
        {
        	// Blank track info
        	audio.trackArtist = "";
        	audio.trackAlbum = "";
        	audio.trackSummary = "";
        }
        
        audio.trackUrl = "";
        audio.trackDescription = item.description;

        Audio623168.access$4700(audio);
        
        // Set only after every track field is assigned, just before the dialog that reads them is
        // shown.
        audio.trackInfoAvailable = true;
    	Audio623168.access$5100(audio);

        audio.showDialog(2);
    }
}
