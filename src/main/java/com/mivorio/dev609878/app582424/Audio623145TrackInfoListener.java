/*
 * Handles a TrackInfo result on Audio623145. It removes dialog 3, clears the old info and fills
 * the fields from the item and the result. Then updateTrackInfo, the trackInfoReady flag,
 * updatePlayerControls and showDialog(2) follow in that order.
 */
package com.mivorio.dev609878.app582424;

/**
 * Track info callback for one item. The title and description always come from the item, never
 * from the result.
 */
final class Audio623145TrackInfoListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio623145 audio;

	Audio623145TrackInfoListener(Audio623145 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		// A null result blanks artist, album and genre instead of leaving them unset.
		if (ti != null)
		{
			audio.trackArtist = ti.artist;
			audio.trackAlbum = ti.album;
			audio.trackGenre = ti.genre;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		// trackComment is emptied on every call, because only artist, album and genre are read
		// from the result.
		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfo();
		// Set only after updateTrackInfo has received the new values.
		audio.trackInfoReady = true;
		audio.updatePlayerControls();
		audio.showDialog(2);
	}
}
