/*
 * Writes a looked-up TrackInfo and the AudioItem's title and description into the owning
 * Audio623110's track fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623110TrackInfoListener implements TrackInfoListener
{
	private final AudioItem item;
   
	Audio623110TrackInfoListener(final Audio623110 audio623110, final AudioItem item) {
		outer = audio623110;
		this.item = item;
	}
   
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio623110.access$4900(outer);
		outer.trackTitle = item.title;
		// A null trackInfo sets artist, album and year to empty strings instead of null.
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		// Runs only after every track field above has been assigned.
		Audio623110.access$4700(outer);
		outer.trackInfoLoaded = true;
		Audio623110.access$5100(outer);
		outer.showDialog(2);
	}
   
	final Audio623110 outer;
}
