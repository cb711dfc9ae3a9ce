/*
 * Listens for stream info about one AudioItem. A successful load passes the outer object, that
 * item and the info to access$3100, while onError may keep the url on streamUrl.
 */
package com.mivorio.dev609878.app582424;

final class Audio623127ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
	final Audio623127 audio;
	final AudioItem item;

	Audio623127ShoutcastLoadListener(Audio623127 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		Audio623127.access$3100(audio, this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int id) {
		// Only ids -3 and -1 update streamUrl. Any other id leaves it unchanged.
		if (id == -3 || id == -1) {
			audio.streamUrl = url;
		}
	}
}
