/*
 * Routes a Shoutcast lookup result for one AudioItem to the activity's showTrackInfo. On failure
 * it records the url argument in lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

/**
 * Listener for Shoutcast info about one item, bound to the activity that shows it.
 */
final class Audio623121ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
	final Audio623121 audio;
	final AudioItem item;

   	Audio623121ShoutcastLoadListener(Audio623121 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int error) {
		// ERROR_BAD_PAGE and ERROR_HTTP both store the url in the same way. Any other error code
		// changes nothing.
		if (error == ShoutcastInfoTask.ERROR_BAD_PAGE) {
			audio.lastBadHtml = url;
		} else if (error == ShoutcastInfoTask.ERROR_HTTP) {
			audio.lastBadHtml = url;
		}
	}
}
