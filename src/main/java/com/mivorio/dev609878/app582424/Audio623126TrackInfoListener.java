/*
 * Copies a TrackInfo lookup and the item's name and description into the owning Audio623126's info
 * fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623126TrackInfoListener
	implements TrackInfoListener
{
	final Audio623126 owner;
	final AudioItem item;

	Audio623126TrackInfoListener(Audio623126 owner, AudioItem itemToShow)
	{
		this.owner = owner;
		item = itemToShow;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio623126.access$4900(owner);
		owner.infoName = item.name;

		// Here the title comes from trackInfo while infoName takes item.name; a null trackInfo
		// empties artist, title and album.
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoTitle = trackInfo.title;
			owner.infoAlbum = trackInfo.album;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoTitle = "";
			owner.infoAlbum = "";
		}
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		Audio623126.access$4700(owner);
		owner.trackInfoDialogShown = true;
		Audio623126.access$5100(owner);
		owner.showDialog(2);
	}
}
