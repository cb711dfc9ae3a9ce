/*
 * Applies a TrackInfo result for one item to an Audio623163 activity. prepareTrackInfo runs before
 * any field is written; artist, album and year come from trackInfo, or are blanked when it is
 * null.
 */
package com.mivorio.dev609878.app582424;

final class Audio623163TrackInfoListener implements TrackInfoListener {

	private final AudioItem item;

	Audio623163TrackInfoListener(Audio623163 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.prepareTrackInfo();
		
		audio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// trackInfoShoutcast is blanked on every call, and the description always comes from the
		// item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.trackInfoShowing = true;
		// resetTrackInfoViews runs after refreshTrackInfoViews and after trackInfoShowing is set,
		// just before dialog 2.
		audio.resetTrackInfoViews();
		// Dialog 3 is removed first, and dialog 2 is shown only after the fields are filled.
		audio.showDialog(2);
	}

	final Audio623163 audio;
}
