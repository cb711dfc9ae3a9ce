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
     * Shows the info dialog using only the item's title and description; artist, album, year and
     * stream info are cleared.
     */
    @Override
    public final void run()
    {
		audio.removeDialog(3);	
		audio.trackInfoTask = null;
		audio.pendingItem = null;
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
