package com.mivorio.dev609878.app582424;

final class AudioShowDialogRunnable
implements Runnable
{
	final Audio623114 audio;
	final AudioItem item;

	AudioShowDialogRunnable(final Audio623114 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

    /**
     * Shows the info dialog using only the item's title and description; artist, album, genre and
     * comment are cleared.
     */
    @Override
    public final void run()
    {
		audio.removeDialog(3);	
		audio.dismissProgress();
		audio.refreshControls();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfo();
		audio.trackInfoRequested = true;
		audio.showDialog(2);
    }
}
