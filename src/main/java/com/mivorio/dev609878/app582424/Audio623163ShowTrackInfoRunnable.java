/*
 * Shows dialog 2 for one item on an Audio623163 activity, with only the title and description
 * filled in.
 */
package com.mivorio.dev609878.app582424;

final class Audio623163ShowTrackInfoRunnable implements Runnable {
	
	private final AudioItem item;

	Audio623163ShowTrackInfoRunnable(Audio623163 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.prepareTrackInfo();
		// prepareTrackInfo and resetTrackInfoViews both run before the fields are written, and
		// refreshTrackInfoViews runs after them. The listener instead calls resetTrackInfoViews
		// last.
		audio.resetTrackInfoViews();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
	final Audio623163 audio;
}
