/*
 * Applies a TrackInfo result for one item to an Audio623161 activity and shows dialog 2.
 * prepareTrackInfo runs before any field is set, and refreshTrackInfoViews runs after all of them.
 * resetTrackInfoViews comes after showingTrackInfo is set and just before the dialog.
 */
package com.mivorio.dev609878.app582424;

final class Audio623161TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio623161 activity;
	private final AudioItem item;
	
	Audio623161TrackInfoLoadedListener(final Audio623161 activity, final AudioItem item){
    	this.activity = activity;
    	this.item = item;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		//Dialog 3: fetching track info, dialog 2: track info
		activity.removeDialog(3);
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		if (info != null){
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			// Without info, these fields are blanked so that values from a previously shown track
			// are not displayed.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for a track info result.
		activity.trackInfoShoutcast = "";
		// The description always comes from the item, never from info.
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoViews();
		activity.showDialog(2);
	}
}
