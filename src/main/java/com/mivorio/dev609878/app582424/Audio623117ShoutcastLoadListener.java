/*
 * Handles one AudioItem's ShoutcastInfoTask request on Audio623117. Success calls showTrackInfo
 * with the item and the info. ERROR_BAD_PAGE or ERROR_HTTP stores the error text in lastBadUrl.
 */
package com.mivorio.dev609878.app582424;

final class Audio623117ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
	final Audio623117 activity;

	Audio623117ShoutcastLoadListener(Audio623117 audio_623117, final AudioItem ai) {
		activity = audio_623117;
		item = ai;
	}

	@Override
	public final void onLoaded(ShoutcastInfo si) {
		activity.showTrackInfo(item, si);
	}

	@Override
	public final void onError(String path, int reason) {
		// Any other reason leaves lastBadUrl as it was.
		if (reason == ShoutcastInfoTask.ERROR_BAD_PAGE || reason == ShoutcastInfoTask.ERROR_HTTP) {
			activity.lastBadUrl = path;
		}
	}

	private final AudioItem item;
}
