/*
 * Runnable that closes dialog 3, runs access$4900 and access$5100, and fills the info fields for
 * one AudioItem. It then opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623127ShowTrackInfoRunnable implements Runnable {
	final Audio623127 audio;
	final AudioItem item;

	Audio623127ShowTrackInfoRunnable(Audio623127 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when there is no track info: title and description come from the item, and the
		// other info fields are cleared.
		audio.removeDialog(3);
		Audio623127.access$4900(audio);
		Audio623127.access$5100(audio);
		audio.infoTitle = this.item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = this.item.description;
		// access$4700 runs only once every info field is written. infoDialogShown is set
		// afterwards, right before dialog 2 is requested.
		Audio623127.access$4700(audio);
		audio.infoDialogShown = true;
		audio.showDialog(2);
	}
}
