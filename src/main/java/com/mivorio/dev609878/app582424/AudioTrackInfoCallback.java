/*
 * Fills Audio623114's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2; title and description always come from the item, not from the
 * lookup.
 */
package com.mivorio.dev609878.app582424;

final class AudioTrackInfoCallback
implements TrackInfoListener
{
	final Audio623114 audio;
	final AudioItem item;

	AudioTrackInfoCallback(final Audio623114 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year, so values from a previously shown track
		// are not kept.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared in both branches so no stream info from an earlier item remains.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
