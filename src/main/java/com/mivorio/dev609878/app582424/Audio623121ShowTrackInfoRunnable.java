package com.mivorio.dev609878.app582424;

final class Audio623121ShowTrackInfoRunnable implements Runnable {
	final Audio623121 audio;
	final AudioItem item;

	Audio623121ShowTrackInfoRunnable(Audio623121 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
        Audio623121 a = audio;
        a.removeDialog(3);
        a.resetTrackInfo();
        a.prepareTrackInfo();
        a.trackInfoTitle = item.title;
        a.trackInfoArtist = "";
        a.trackInfoAlbum = "";
        a.trackInfoYear = "";
        a.trackInfoShoutcast = "";
        a.trackInfoDescription = item.description;
        a.updateTrackInfoViews();
        a.showingTrackInfo = true;
        a.showDialog(2);
	}
}
