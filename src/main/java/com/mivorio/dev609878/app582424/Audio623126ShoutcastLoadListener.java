/*
 * Listener for one AudioItem's stream-info lookup. Success goes through access$3100, and a failure
 * may store its message in streamErrorMessage on the owner.
 */
package com.mivorio.dev609878.app582424;

final class Audio623126ShoutcastLoadListener
	implements ShoutcastInfoTask.LoadListener
{
	final Audio623126 owner;
	final AudioItem item;

	/**
	 * The item is captured here, so each callback answers for the item that started the lookup.
	 */
	Audio623126ShoutcastLoadListener(Audio623126 owner, AudioItem itemToPlay)
	{
		this.owner = owner;
		item = itemToPlay;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result)
	{
		// Passes the stream info on to the owner together with the item it was requested for.
		Audio623126.access$3100(owner, item, result);
	}

	@Override
	public final void onError(String message, int responseCode)
	{
		// Only response codes -3 and -1 record the message; other errors are ignored.
		if (responseCode == -3 || responseCode == -1)
			owner.streamErrorMessage = message;
	}
}
