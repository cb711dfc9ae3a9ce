/*
 * Copies a looked-up TrackInfo and its AudioItem into the owning Audio623108's track fields, then
 * swaps dialog 3 for dialog 2; both references are fixed at construction.
 */
package com.mivorio.dev609878.app582424;

final class Audio623108TrackInfoListener implements TrackInfoListener {
	final Audio623108 outer;
	final AudioItem val$item;

	Audio623108TrackInfoListener(Audio623108 audio623108, AudioItem audioItem) {
		this.outer = audio623108;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		Audio623108.clearTrackFields(this.outer);
		this.outer.itemTitle = this.val$item.title;
		// With a null info, artist, album and genre become empty strings rather than null.
		if (info != null) {
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.trackGenre = info.genre;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}
		this.outer.trackComment = "";
		this.outer.itemUrl = this.val$item.url;
		Audio623108.refreshTrackView(this.outer);
		this.outer.infoLoaded = true;
		Audio623108.resetPlayback(this.outer);
		this.outer.showDialog(2);
	}
}
