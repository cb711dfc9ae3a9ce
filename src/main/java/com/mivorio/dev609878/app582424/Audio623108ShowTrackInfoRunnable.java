/*
 * Opens dialog 2 for an item that has no looked-up tags. Dialog 3 is removed, then
 * clearTrackFields and resetPlayback run. The track fields are filled from the item alone, with
 * itemUrl taken from its url. refreshTrackView runs, and infoLoaded is set before showDialog(2).
 */
package com.mivorio.dev609878.app582424;

final class Audio623108ShowTrackInfoRunnable implements Runnable {
	final Audio623108 outer;
	final AudioItem val$item;

	Audio623108ShowTrackInfoRunnable(Audio623108 audio623108, AudioItem audioItem) {
		this.outer = audio623108;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio623108.clearTrackFields(this.outer);
		Audio623108.resetPlayback(this.outer);
		this.outer.itemTitle = this.val$item.title;
		// Blank strings replace any values left by an earlier item.
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.itemUrl = this.val$item.url;
		Audio623108.refreshTrackView(this.outer);
		this.outer.infoLoaded = true;
		this.outer.showDialog(2);
	}
}
