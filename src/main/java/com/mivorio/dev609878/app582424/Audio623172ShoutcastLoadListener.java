/*
 * Callback for a stream info load on one item. Success calls audio.showTrackInfo with the item and
 * the info; an ERROR_BAD_PAGE or ERROR_HTTP error stores its message as audio.lastBadHtml, each
 * such error replacing the one before.
 */
package com.mivorio.dev609878.app582424;

/**
 * Passes Shoutcast info loaded for item on to audio for display.
 */
class Audio623172ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
	final Audio623172	audio;
	final AudioItem		item;

	Audio623172ShoutcastLoadListener(Audio623172 audio623172, AudioItem audioItem) {
		audio = audio623172;
		item = audioItem;
	}

	@Override
	public void onLoaded(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	/**
	 * Any other error code is ignored and lastBadHtml keeps its previous value.
	 */
	@Override
	public void onError(String error, int error_code) {
		if (error_code == ShoutcastInfoTask.ERROR_BAD_PAGE || error_code == ShoutcastInfoTask.ERROR_HTTP)
			audio.lastBadHtml = error;
	}
}
