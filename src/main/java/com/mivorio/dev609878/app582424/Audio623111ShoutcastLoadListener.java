/*
 * Handles one AudioItem's ShoutcastInfoTask request. Success calls the activity's showTrackInfo
 * with the item and the info, and failure can keep the text in lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

final class Audio623111ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
	Audio623111ShoutcastLoadListener(Audio623111 audio623111, AudioItem audioItem) {
		audio = audio623111;
		item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String text, int errorCode) {
		// Other codes keep the old value of lastBadHtml, which may come from an earlier failure.
		if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
			audio.lastBadHtml = text;
		}
	}

	final Audio623111 audio;
	final AudioItem item;
}
