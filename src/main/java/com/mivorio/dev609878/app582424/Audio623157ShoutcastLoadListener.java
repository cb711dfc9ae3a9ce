/*
 * Relays a Shoutcast lookup for one item to an Audio623157 owner. A loaded result and the item go
 * to showTrackInfo; errors other than ERROR_BAD_PAGE and ERROR_HTTP leave lastBadHtml unchanged.
 */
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
		if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE
			|| errorCode == ShoutcastInfoTask.ERROR_HTTP)
			owner.lastBadHtml = text;
	}
}
