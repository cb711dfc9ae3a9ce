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
		// Both of these codes record the URL in lastBadHtml; any other code is ignored.
		if (error == -3) {
			audio.lastBadHtml = url;
		} else if (error == -1) {
			audio.lastBadHtml = url;
		}
	}
}
