/*
 * Opens dialog 2 for an item that has no looked-up tags. Before that it removes dialog 3 and
 * clears infoTask and pendingItem.
 */
package com.mivorio.dev609878.app582424;

final class Audio623111ShowTrackInfoRunnable implements Runnable {
	Audio623111ShowTrackInfoRunnable(Audio623111 audio623111, AudioItem audioItem) {
		audio = audio623111;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Blank strings replace earlier values. Further down, trackInfoScrollY goes back to 0
		// before the flag is set.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio623111 audio;
	final AudioItem item;
}
