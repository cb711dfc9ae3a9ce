/*
 * Shows dialog 2 on an Audio623156 owner for an item when no lookup result is used, filling only
 * title and description and blanking the other track info fields.
 */
package com.mivorio.dev609878.app582424;

final class Audio623156ShowTrackInfoRunnable implements Runnable
{
	private final Audio623156 owner;
	private final AudioItem item;
	
	Audio623156ShowTrackInfoRunnable(Audio623156 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as the null-info path in Audio623156TrackInfoListener. All fields are set before
		// showDialog(2) reads them.
		owner.removeDialog(3);
		owner.infoTask = null;
		// Both infoTask and pendingTrackItem are cleared before any field is set, so the request
		// counts as finished on this path too.
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
