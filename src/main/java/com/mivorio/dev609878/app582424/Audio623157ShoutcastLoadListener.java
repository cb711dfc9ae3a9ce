package com.mivorio.dev609878.app582424;

final class Audio623157ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
	
	final Audio623157 owner;
	final AudioItem item;
	Audio623157ShoutcastLoadListener(Audio623157 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String text, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML. Any other error leaves lastBadHtml
		// unchanged.
		if (errorCode == -3
			|| errorCode == -1)
			owner.lastBadHtml = text;
	}
}
