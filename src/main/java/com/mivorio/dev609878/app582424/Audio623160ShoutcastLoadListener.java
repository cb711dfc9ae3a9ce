/*
 * Relays a ShoutcastInfoLoader result for one item to an Audio623160 owner. A loaded info goes to
 * shoutcastLoaded together with the item, while an error may set the owner's errorMessage.
 */
package com.mivorio.dev609878.app582424;

/**
 * Passes the Shoutcast result for one item back to its owner.
 */
final class Audio623160ShoutcastLoadListener implements ShoutcastInfoLoader.LoadListener {
	final Audio623160 owner;
	final AudioItem item;
	
	Audio623160ShoutcastLoadListener(final Audio623160 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		this.owner.shoutcastLoaded(item, info);
	}
	
	
	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 store the message. Any other error code is ignored.
		if (errorCode == -3 || errorCode == -1)
			this.owner.errorMessage = message;
	}

}
