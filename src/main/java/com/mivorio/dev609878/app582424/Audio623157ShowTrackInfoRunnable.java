/*
 * Shows dialog 2 for an item on an Audio623157 owner without a lookup result.
 */
package com.mivorio.dev609878.app582424;

final class Audio623157ShowTrackInfoRunnable implements Runnable {
	
	final Audio623157 owner;
	final AudioItem item;
	Audio623157ShowTrackInfoRunnable(Audio623157 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove the loading message and display the title
		owner.removeDialog(3);
		// The same display as when info is loaded, but only the item's title and description are
		// filled in. Every other field is blank.
		owner.pendingTask = null;
		// pendingTask and pendingItem are both cleared before the fields are set, which ends the
		// request on this path too.
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll resets to 0 and showingTrackInfo is set before showDialog(2), in the same way
		// as on the listener path.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
