/*
 * Fallback runnable for Audio623152, used when no track info exists for an item.
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows the track info dialog using only the item's title and description, with every other field
 * cleared to an empty string.
 */
final class Audio623152ShowTrackInfoRunnable implements Runnable {
	final Audio623152 activity;
	final AudioItem item;

	Audio623152ShowTrackInfoRunnable(final Audio623152 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the track info loading dialog
		activity.removeDialog(3);
		// resetTrackInfo and clearTrackInfoState run before any field is written, and
		// prepareTrackInfoDialog runs only after every field has been assigned.
		activity.resetTrackInfo();
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		
		// The flag is set only once the fields and the preparation are done, immediately before
		// the dialog is requested.
		activity.showingTrackInfo = true;
		// Show the track info dialog
		activity.showDialog(2);
	}
}
