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
        Audio623168.access$4900(audio);
        Audio623168.access$5100(audio);

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackSummary = "";
        audio.trackUrl = "";
        audio.trackDescription = item.description;

        Audio623168.access$4700(audio);
        
        audio.trackInfoAvailable = true;
    	audio.showDialog(2);
    }
}
