/*
 * Opens dialog 2 on Audio623145 when no track info is available. It removes dialog 3, clears the
 * old info and refreshes the player controls, then fills title and description from the item and
 * leaves the other track fields empty.
 */
package com.mivorio.dev609878.app582424;

/**
 * Same end state as a null result in the TrackInfoListener.
 */
final class Audio623145ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio623145 audio;

	Audio623145ShowTrackInfoRunnable(Audio623145 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// No track info: show the item's own details only
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Unlike the listener, controls are updated before the fields are set and before
		// trackInfoReady.
		audio.updatePlayerControls();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		// updateTrackInfo runs after every field holds its new value and before trackInfoReady is
		// set.
		audio.updateTrackInfo();
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
