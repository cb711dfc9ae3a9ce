/*
 * Fills the owning Audio623112's trackInfo fields from a lookup result and the AudioItem given at
 * construction, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623112TrackInfoListener implements TrackInfoListener
{
	final AudioItem item;
	
	Audio623112TrackInfoListener(Audio623112 audio623112, AudioItem audioitem)
	{
		outer = audio623112;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		
		Audio623112.access$4900(outer);
		
		outer.trackInfoTitle = item.title;
		// Without a trackInfo, artist, album and year fall back to empty strings, never null.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audio623112.access$4700(outer);

		// Set between access$4700 and access$5100, once every field holds this item's values.
		outer.showingTrackInfo = true;
		
		Audio623112.access$5100(outer);
		
		outer.showDialog(2);
	}

	private final Audio623112 outer;
}
