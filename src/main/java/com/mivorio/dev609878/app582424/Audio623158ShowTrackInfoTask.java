/*
 * Runs the no-lookup display for one item on an Audio623158 activity: dialog 3 goes, infoTask and
 * pendingItem are cleared, and dialog 2 is shown.
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows dialog 2 with only the item's title and description; the pending request is
 * cleared before these fields are set.
 */
final class Audio623158ShowTrackInfoTask implements Runnable
{
	final Audio623158 activity;
	final AudioItem item;
	
	Audio623158ShowTrackInfoTask(Audio623158 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		activity.removeDialog( 3 );
		activity.infoTask = null;
		activity.pendingItem = null;
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// trackInfoShoutcast is blanked as well, so nothing from an earlier Shoutcast result
		// remains.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		// showingTrackInfo is set just before showDialog(2), after every field has its value.
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}
}
