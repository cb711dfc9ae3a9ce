/*
 * Handles a TrackInfo callback for one item on an Audio623158 activity. It writes title, artist,
 * album, year, description and the scroll position, then ends the request.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fills the activity's track info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Audio623158TrackInfoLoadListener implements TrackInfoListener
{
	final Audio623158 activity;
	final AudioItem item;
	
	Audio623158TrackInfoLoadListener(Audio623158 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog( 3 );
		// infoTask is cleared right away, while pendingItem waits until just before showDialog(2).
		activity.infoTask = null;
		
		activity.trackInfoTitle = item.title;
		
		// Null info leaves artist, album and year empty; the Shoutcast field is always cleared.
		if ( info != null )
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		// The description always comes from the item, and the scroll position starts over at 0.
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog( 2 );
	}
}
