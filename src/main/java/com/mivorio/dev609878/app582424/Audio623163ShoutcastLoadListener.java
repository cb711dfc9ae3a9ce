/*
 * Forwards a Shoutcast lookup for one item to its Audio623163 activity. A loaded result goes with
 * the item to showTrackInfoDialog, and only ERROR_BAD_PAGE or ERROR_HTTP store their text in
 * lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

final class Audio623163ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
	
	private final AudioItem item;

	Audio623163ShoutcastLoadListener(Audio623163 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfoDialog(item, shoutcastInfo);
	}

	@Override
	public final void onError(String text, int error) {
		
		if (error == ShoutcastInfoTask.ERROR_BAD_PAGE || error == ShoutcastInfoTask.ERROR_HTTP) {
			audio.lastBadHtml = text;
		}
	}
	final Audio623163 audio;
}
