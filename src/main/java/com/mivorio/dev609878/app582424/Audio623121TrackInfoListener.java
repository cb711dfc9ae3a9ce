package com.mivorio.dev609878.app582424;

final class Audio623121TrackInfoListener implements TrackInfoListener {
	final Audio623121 audio;
	final AudioItem item;

	Audio623121TrackInfoListener(Audio623121 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. The fields are reset first so nothing from an
	 * earlier track carries over.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
        Audio623121 a = audio;
		a.removeDialog(3);
		a.resetTrackInfo();
		a.trackInfoTitle = item.title;
		// A null info gives blank artist, album and year instead of leaving them unset.
		if (info != null) {
			a.trackInfoArtist = info.artist;
			a.trackInfoAlbum = info.album;
			a.trackInfoYear = info.year;
		} else {
			a.trackInfoArtist = "";
			a.trackInfoAlbum = "";
			a.trackInfoYear = "";
		}
		// Always cleared here, since this path has no Shoutcast data.
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = item.description;
        a.updateTrackInfoViews();
        a.showingTrackInfo = true;
        a.prepareTrackInfo();
        a.showDialog(2);
	}
}
