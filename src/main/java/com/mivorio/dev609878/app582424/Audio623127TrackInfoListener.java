/*
 * Callback for a finished track-info lookup on one AudioItem. Title and description come from the
 * item; artist, album and genre come from the TrackInfo, or are blank when it is null.
 */
package com.mivorio.dev609878.app582424;

final class Audio623127TrackInfoListener implements TrackInfoListener {
	final Audio623127 audio;
	final AudioItem item;

	Audio623127TrackInfoListener(Audio623127 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio623127.access$4900(audio);
		audio.infoTitle = item.title;

		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}

		// infoComment is blanked on both branches.
		audio.infoComment = "";
		audio.infoDescription = this.item.description;

		Audio623127.access$4700(audio);
		audio.infoDialogShown = true;
		// Here access$5100 follows infoDialogShown, unlike the runnable path.
		Audio623127.access$5100(audio);
		audio.showDialog(2);
	}
}
