/*
 * Shows dialog 2 for one item when no track info is loaded. resetTrackInfoFields and
 * refreshTrackInfoState run on the activity before any field is written, and updateTrackInfoViews
 * runs only once the item's values are in place.
 */
package com.mivorio.dev609878.app582424;

// implements Runnable
final class Audio623140AudioItemRunnable implements Runnable
	{

	Audio623140AudioItemRunnable(Audio623140 audio, AudioItem item)
		{
		this.audio = audio;
		this.item = item;
		}

	@Override
	public final void run()
		{
		// The dialog is built from the item alone: title and description, with artist, album, year
		// and Shoutcast fields cleared.
		this.audio.removeDialog(3);
		Audio623140.resetTrackInfoFields(this.audio);
		Audio623140.refreshTrackInfoState(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio623140.updateTrackInfoViews(this.audio);
		// showingTrackInfo is set just before showDialog(2).
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		}

	private final Audio623140 audio;
	private final AudioItem item;
	}
