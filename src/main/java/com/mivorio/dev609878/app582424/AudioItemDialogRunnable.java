/*
 * Runnable that fills the track info fields of an Audio623142 from an AudioItem's title and
 * description, blanks the artist, album, year and Shoutcast text, and then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class AudioItemDialogRunnable
    implements Runnable
{

    final Audio623142 audio;
    final AudioItem item;

    AudioItemDialogRunnable(Audio623142 audio623142, AudioItem audioItem)
    {
        super();
        audio = audio623142;
        item = audioItem;
    }

    @Override
    public final void run()
    {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.selectedItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Shown last, so the dialog reads the fields set above.
		audio.showDialog(2);
    }
}
