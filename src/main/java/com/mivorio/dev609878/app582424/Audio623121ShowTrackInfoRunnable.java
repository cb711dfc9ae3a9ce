/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem with no fetched track info.
 * Only its title and description are set, and the rest are blanked.
 */
package com.mivorio.dev609878.app582424;

final class Audio623121ShowTrackInfoRunnable implements Runnable {
	final Audio623121 audio;
	final AudioItem item;

	Audio623121ShowTrackInfoRunnable(Audio623121 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Here prepareTrackInfo is called before the fields are filled. The listener path calls it
        // after them.
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
