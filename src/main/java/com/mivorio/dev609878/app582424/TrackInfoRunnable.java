/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast empty, then replaces dialog 3 with dialog 2; it matches TrackInfoCallback given a null
 * TrackInfo, except that hideTrackInfoViews runs before the fields are set.
 */
package com.mivorio.dev609878.app582424;

final class TrackInfoRunnable implements Runnable {
    final Audio623118 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio623118 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	audio.clearTrackInfo();
	audio.hideTrackInfoViews();
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.updateTrackInfo();
	audio.showingTrackInfo = true;
	audio.showDialog(2);
    }
}
