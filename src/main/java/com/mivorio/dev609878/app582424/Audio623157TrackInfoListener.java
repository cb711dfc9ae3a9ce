/*
 * Fills an Audio623157 owner's track info fields from one TrackInfo result and the item, then
 * shows dialog 2. Title and description always come from the item.
 */
package com.mivorio.dev609878.app582424;

final class Audio623157TrackInfoListener implements TrackInfoListener {
	
	final Audio623157 owner;
	final AudioItem item;
	Audio623157TrackInfoListener(Audio623157 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// remove the loading message
		owner.removeDialog(3);
		
		// show the track info
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// When info is null, artist, album and year are shown blank rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// trackInfoShoutcast is blanked whether or not info is null.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are assigned and the scroll reset first, and the dialog is shown only after
		// the pending request is reset.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// pendingItem is cleared only here, after pendingTask, so both request markers are empty
		// once dialog 2 is shown.
		owner.pendingItem = null;
		owner.showDialog(2);
    }
}
