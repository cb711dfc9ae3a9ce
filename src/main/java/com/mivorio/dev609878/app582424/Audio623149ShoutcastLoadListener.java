/*
 * Reports a stream info load for one item back to Audio623149: success goes to access$3100 with
 * the owner and the item, and a failure may set errorMessage.
 */
package com.mivorio.dev609878.app582424;

final class Audio623149ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
	final Audio623149 owner;
	final AudioItem audioItem;

	Audio623149ShoutcastLoadListener(Audio623149 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		Audio623149.access$3100(owner, audioItem, info);
	}

	@Override
	public final void onError(String error, int statusCode) {
		// Only status codes -3 and -1 record the error message. Other errors are ignored.
		if (statusCode == -3 || statusCode == -1) {
			// This replaces any earlier message, and nothing here resets it.
			owner.errorMessage = error;
		}
	}
}
