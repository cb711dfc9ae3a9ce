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
		// Only status codes -3 and -1 store the response data in lastBadHtml; other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = text;
		}
	}

	final Audio623111 audio;
	final AudioItem item;
}
