/*
 * Runs on Audio623149 when no track info is available. It calls access$4900 and access$5100 before
 * the dialog fields are filled, then access$4700, then sets trackInfoReady and opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows dialog 2 with only the item's own title and description. All track fields are blank.
 */
final class Audio623149ShowTrackInfoRunnable implements Runnable {
	final Audio623149 owner;
	final AudioItem audioItem;

	Audio623149ShowTrackInfoRunnable(Audio623149 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio623149.access$4900(owner);

		Audio623149.access$5100(owner);

		owner.dialogItemTitle = audioItem.title;
		owner.dialogArtist = "";
		// dialogTitle is filled from the result's title in the listener, so it stays separate from
		// dialogItemTitle, which holds the item's own title.
		owner.dialogTitle = "";
		owner.dialogAlbum = "";
		owner.dialogComment = "";
		owner.dialogItemDescription = audioItem.description;

		Audio623149.access$4700(owner);

		owner.trackInfoReady = true;

		owner.showDialog(2);
	}
}
