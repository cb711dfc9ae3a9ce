package com.mivorio.dev609878.app582424;

/**
 * When track info for one AudioItem arrives, fills the outer object's track-info fields, marks
 * track info as showing, starts the hide timer, and opens dialog 2 after closing dialog 3.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio623146 outer;
	final AudioItem item;

	TrackInfoLoadedListener(Audio623146 audio623146, AudioItem item) {
		outer = audio623146;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blank. The title
		// and description always come from the item.
		if (trackInfo != null) {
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

		outer.showContextMenuTrackInfo();
		outer.showingTrackInfo = true;
		// The timer starts only after the fields are filled; ShowTrackInfoRunnable starts it
		// before filling them.
		outer.startHideTrackInfoTimerThread();
		outer.showDialog(2);
	}
}
