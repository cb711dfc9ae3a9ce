/*
 * Turns one item's TrackInfo result into dialog 2 on Audio623111. Along the way it clears infoTask
 * and pendingItem and resets trackInfoScrollY to 0.
 */
package com.mivorio.dev609878.app582424;

final class Audio623111TrackInfoListener implements TrackInfoListener {
	Audio623111TrackInfoListener(Audio623111 audio623111, AudioItem audioItem) {
		audio = audio623111;
		item = audioItem;
	}

	/**
	 * Fills the track info fields and shows dialog 2. A null result blanks artist, album and year;
	 * title and description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed and the lookup stopped before dialog 2 opens.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			// These are copied as given, so a tag that is null in the result stays null.
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// pendingItem is cleared only after the fields are written. The Runnable fallback clears
		// it before writing them.
		audio.pendingItem = null;
		audio.showDialog(2);
	}

	final Audio623111 audio;
	final AudioItem item;
}
