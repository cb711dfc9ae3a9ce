/*
 * Handles a TrackInfo result for one AudioItem by refilling the activity's track-info fields and
 * then replacing dialog 3 with dialog 2. Title and description always come from the item; artist,
 * album and year come from the result, or are empty when it is null, and the shoutcast field is
 * always cleared.
 */
package com.mivorio.dev609878.app582424;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio623118 audio;
    final AudioItem item;

    TrackInfoCallback(Audio623118 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
	audio.removeDialog(3);
	audio.clearTrackInfo();
	audio.trackInfoTitle = item.title;
	if (track != null) {
	    audio.trackInfoArtist = track.artist;
	    audio.trackInfoAlbum = track.album;
	    audio.trackInfoYear = track.year;
	} else {
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.updateTrackInfo();
	audio.showingTrackInfo = true;
	audio.hideTrackInfoViews();
	audio.showDialog(2);
    }
}
