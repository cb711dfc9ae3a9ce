/*
 * Callback for a finished track-info lookup on one AudioItem. It fills the activity's trackInfo
 * fields from the item and the optional TrackInfo, refreshes the views and opens dialog 2.
 */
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
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// The title always comes from the item, never from info.
		audio.trackInfoTitle = item.title;
		// A null info gives blank artist, album and year instead of leaving them unset.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared here, since this path has no Shoutcast data.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // prepareTrackInfo runs after the fields and showingTrackInfo are set, which is the
        // reverse of the order in the runnable path.
        audio.prepareTrackInfo();
        audio.showDialog(2);
	}
}
