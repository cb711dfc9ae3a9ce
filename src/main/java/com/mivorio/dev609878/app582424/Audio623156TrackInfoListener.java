/*
 * Turns a TrackInfo result for one item into the Audio623156 owner's track info fields and then
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from info when it is non-null.
 */
package com.mivorio.dev609878.app582424;

final class Audio623156TrackInfoListener implements TrackInfoListener
{
	private final Audio623156 owner;
	private final AudioItem item;
	
	Audio623156TrackInfoListener(Audio623156 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// infoTask is cleared at once, while pendingTrackItem is cleared only just before
		// showDialog(2).
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			// Blanks instead of nulls, so the views do not keep the previous track's values.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// Always cleared here, whatever info holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position restarts at 0 for each shown result.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
