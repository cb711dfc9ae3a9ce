package com.mivorio.dev609878.app582424;

final class PlaylistLoadCallback implements ShoutcastInfoTask.LoadListener {
    final Audio623118 audio;
    final AudioItem item;

    PlaylistLoadCallback(Audio623118 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo sci) {
	audio.showTrackInfo(item, sci);
    }

    @Override
    public final void onError(String url, int error) {
	// Only codes -3 and -1 record the url as lastBadHtml. Other failures leave it unchanged.
	if (error == -3 || error == -1) {
	    audio.lastBadHtml = url;
	}
    }
}
