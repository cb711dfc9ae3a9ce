/*
 * Callback for a finished track-info lookup on one AudioItem. It closes dialog 3, resets the
 * activity's trackInfo fields and refills them from the item and the optional TrackInfo, then
 * opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623117TrackInfoListener implements TrackInfoListener {
	final Audio623117 activity;

	Audio623117TrackInfoListener(Audio623117 audio_623117, final AudioItem ai) {
		activity = audio_623117;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// A null TrackInfo still opens the dialog with blank artist, album and year; title and
		// description always come from the AudioItem, and the Shoutcast field is always cleared.
		activity.removeDialog(3);

		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		// Here hideTrackInfoProgress runs after showingTrackInfo is set, just before dialog 2 is
		// requested. The runnable path calls it before the fields are filled.
		activity.hideTrackInfoProgress();
		activity.showDialog(2);
	}

	private final AudioItem item;
}
