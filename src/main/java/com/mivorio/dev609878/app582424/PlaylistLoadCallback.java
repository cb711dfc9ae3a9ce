/*
 * Passes a ShoutcastInfoTask result for one AudioItem to the activity: loaded info is shown for
 * that item, a bad page or HTTP error stores the url in lastBadHtml, and other error codes are
 * ignored.
 */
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
	if (error == ShoutcastInfoTask.ERROR_BAD_PAGE || error == ShoutcastInfoTask.ERROR_HTTP) {
	    audio.lastBadHtml = url;
	}
    }
}
