/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem that has no fetched track
 * data. It writes the activity's trackInfo fields directly before the views are refreshed.
 */
package com.mivorio.dev609878.app582424;

final class Audio623117ShowTrackInfoRunnable implements Runnable {
	final Audio623117 activity;

	Audio623117ShowTrackInfoRunnable(Audio623117 audio_623117, final AudioItem ai) {
		activity = audio_623117;
		item = ai;
	}

	@Override
	public final void run() {
		// Shows the track-info dialog with only the AudioItem's title and description, clearing
		// artist, album, year and Shoutcast as a null TrackInfo does.
		activity.removeDialog(3);

		activity.resetTrackInfo();
		activity.hideTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// This is called only after all six fields are assigned, so anything it reads from them
		// already holds this item's values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final AudioItem item;
}
