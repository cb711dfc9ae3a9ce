/*
 * Fills the Audio623140 track-info fields for one AudioItem when its track info arrives: the title
 * and description come from the item, and artist, album and year come from the info; then it
 * updates the views and shows dialog 2.
 */
package com.mivorio.dev609878.app582424;

// implements TrackInfoListener
final class AudioDetailsCallback implements TrackInfoListener
	{

	AudioDetailsCallback(Audio623140 audio, AudioItem item)
		{
		this.audio = audio;
		this.item = item;
		}

	@Override
	public final void onTrackInfo(TrackInfo info)
		{
		this.audio.removeDialog(3);
		Audio623140.resetTrackInfoFields(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (info != null)
			{
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
			}
		else
			{
			// A null info blanks artist, album and year instead of leaving the previous item's
			// values in the fields.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio623140.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		Audio623140.refreshTrackInfoState(this.audio);
		this.audio.showDialog(2);
		}

	private final Audio623140 audio;
	private final AudioItem item;
	}
