/*
 * Callback for a track info lookup on one item in Audio623172. It clears pendingTask, fills the
 * fields from the item and the result, and always clears shoutcast. It also resets infoScrollY to
 * 0 so the info opens at the top, and sets showingTrackInfo before dialog 2 appears.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fills the track info from info, or blanks those fields when info is null, then shows dialog 2.
 */
class Audio623172TrackInfoListener implements TrackInfoListener {
	final Audio623172	audio;
	final AudioItem		item;

	Audio623172TrackInfoListener(Audio623172 audio623172, AudioItem audioItem) {
		audio = audio623172;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		// Title and description always come from item, never from info.
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		// Reset runs after the views are updated here.
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
