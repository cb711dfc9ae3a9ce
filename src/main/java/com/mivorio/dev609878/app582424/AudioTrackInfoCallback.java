package com.mivorio.dev609878.app582424;

final class AudioTrackInfoCallback
implements TrackInfoCallback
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
		audio.dismissProgress();
		audio.trackTitle = item.title;
		// A null trackInfo clears artist, album and genre, so values from a previously shown track
		// are not kept.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfo();
		audio.trackInfoRequested = true;
		audio.refreshControls();
		audio.showDialog(2);
	}
}
