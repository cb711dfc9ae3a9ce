/*
 * Removes dialog 3 and calls access$4900 and access$5100. It fills the track fields from the item
 * alone, then calls access$4700 and sets trackInfoLoaded before opening dialog 2.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fallback used when no track info is available. It keeps only title and description and opens
 * dialog 2 the same way a successful load does.
 */
final class Audio623110ShowTrackInfoRunnable implements Runnable
{
	private final AudioItem item;
   
	Audio623110ShowTrackInfoRunnable(final Audio623110 audio623110, final AudioItem item) {
		outer = audio623110;
		this.item = item;
	}
   
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio623110.access$4900(outer);
		Audio623110.access$5100(outer);
		outer.trackTitle = item.title;
		// Blank strings, not null, so nothing from an earlier item is left in artist, album, year
		// or shoutcast.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio623110.access$4700(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
   
	final Audio623110 outer;
}
