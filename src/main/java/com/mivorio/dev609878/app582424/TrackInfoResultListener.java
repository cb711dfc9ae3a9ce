/*
 * Fills the activity's track info fields from a lookup result and the audio item, then swaps the
 * loading dialog for the track info dialog.
 */
package com.mivorio.dev609878.app582424;

final class TrackInfoResultListener implements TrackInfoListener {
	final Audio623152 activity;
	final AudioItem item;

	TrackInfoResultListener(final Audio623152 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dismiss the track info loading dialog
		activity.removeDialog(3);
		
		// Resetting first keeps nothing from an earlier track. A null result still shows the
		// dialog, with empty artist, album and year, while the title and description always come
		// from the item.
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";			
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
	
		// The showing flag is set before clearTrackInfoState and before the dialog is shown.
		activity.showingTrackInfo = true;
		activity.clearTrackInfoState();
		// Show the track info dialog
		activity.showDialog(2);
	}
}
