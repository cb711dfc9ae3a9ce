/*
 * Copies a TrackInfo result into Audio623149's dialog fields and opens dialog 2. dialogItemTitle
 * and dialogItemDescription come from the bound item, while dialogArtist, dialogTitle and
 * dialogAlbum come from the result.
 */
package com.mivorio.dev609878.app582424;

final class Audio623149TrackInfoListener implements TrackInfoListener {
	final Audio623149 owner;
	final AudioItem audioItem;

	Audio623149TrackInfoListener(Audio623149 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);

		Audio623149.access$4900(owner);

		owner.dialogItemTitle = audioItem.title;
		// A null info still shows dialog 2, with artist, title and album left blank.
		if( info != null) {
			owner.dialogArtist = info.artist;
			owner.dialogTitle = info.title;
			owner.dialogAlbum = info.album;
		} else {
			owner.dialogArtist = "";
			owner.dialogTitle = "";
			owner.dialogAlbum = "";
		}
		// The comment is always cleared, whatever info holds.
		owner.dialogComment = "";
		owner.dialogItemDescription = audioItem.description;

		Audio623149.access$4700(owner);

		owner.trackInfoReady = true;

		// access$5100 runs after trackInfoReady is set here, while the fallback runnable calls it
		// before any field is filled.
		Audio623149.access$5100(owner);

		owner.showDialog(2);
	}
}
