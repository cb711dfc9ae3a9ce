/*
 * Fills the activity's track-info dialog from the item alone: it closes the fetching dialog, sets
 * the title and description from the item, blanks the other fields and shows the dialog.
 */
package com.mivorio.dev609878.app582424;

final class ClearTrackInfoRunnable implements Runnable {
	private final Audio623161 activity;
	private final AudioItem item;
	
	ClearTrackInfoRunnable(final Audio623161 activity, final AudioItem item){
    	this.activity = activity;
    	this.item = item;
    }
	
	@Override
	public final void run(){
		//Dialog 3: fetching track info, dialog 2: track info
		activity.removeDialog(3);
		// The views are prepared and reset before the fields are filled, then refreshed to show
		// the new values.
		activity.prepareTrackInfo();
		activity.resetTrackInfoViews();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
