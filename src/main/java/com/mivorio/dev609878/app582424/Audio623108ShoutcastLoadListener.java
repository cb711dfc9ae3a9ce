/*
 * Pairs one AudioItem with a ShoutcastInfoLoader request on Audio623108. A result goes to the
 * static applyShoutcastInfo with the owner and the item, and a failure can record its message in
 * errorMessage.
 */
package com.mivorio.dev609878.app582424;

final class Audio623108ShoutcastLoadListener implements ShoutcastInfoLoader.LoadListener {
	final Audio623108 outer;
	final AudioItem val$item;

	Audio623108ShoutcastLoadListener(Audio623108 audio623108, AudioItem audioItem) {
		this.outer = audio623108;
		this.val$item = audioItem;
	}

	@Override
	public final void onLoadResult(ShoutcastInfo info) {
		Audio623108.applyShoutcastInfo(this.outer, this.val$item, info);
	}

	@Override
	public final void onLoadError(String message, int code) {
		// Only codes -3 and -1 store the message on the outer activity; all other codes are
		// ignored.
		switch (code) {
		case -3:
		case -1:
			// Case -3 falls through to this same store. The switch ends here, so no break is
			// needed.
			this.outer.errorMessage = message;
		}
	}
}
