/*
 * Removes dialog 3, then calls access$4900 and access$5100. It fills the trackInfo fields from the
 * item alone, calls access$4700 and sets showingTrackInfo before showing dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623112ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	
	Audio623112ShowTrackInfoRunnable(Audio623112 audio623112, AudioItem audioitem)
	{
		outer = audio623112;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		Audio623112.access$4900(outer);
		Audio623112.access$5100(outer);
		
		outer.trackInfoTitle = item.title;
		// Blank strings replace any values left by an earlier track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audio623112.access$4700(outer);

		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}

	private final Audio623112 outer;
}
