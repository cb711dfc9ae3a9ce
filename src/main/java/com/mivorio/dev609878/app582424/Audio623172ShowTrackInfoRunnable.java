/*
 * Runnable that swaps dialog 3 for dialog 2 for one item. It clears pendingTask and pendingItem
 * and writes the track info fields directly, with empty strings for artist, album, year and
 * shoutcast. It resets infoScrollY to 0 and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows track info built only from the item's title and description, with the other fields blank.
 */
class Audio623172ShowTrackInfoRunnable implements Runnable {
	final Audio623172	audio;
	final AudioItem		item;

	Audio623172ShowTrackInfoRunnable(Audio623172 audio623172, AudioItem audioItem) {
		audio = audio623172;
		item = audioItem;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		// Reset runs before the fields are filled here.
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
