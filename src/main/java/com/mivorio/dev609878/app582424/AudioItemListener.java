/*
 * Forwards Shoutcast info loaded for one audio item to the activity's handler.
 */
package com.mivorio.dev609878.app582424;

final class AudioItemListener implements ShoutcastInfoLoader.LoadListener
{
	final AudioItem item;
	final Audio623148 outer;

	AudioItemListener( Audio623148 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
	{
		outer.handleShoutcastInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only error codes -1 and -3 store the message on the activity; other codes are ignored.
		if ((code == -3) || (code == -1))
			outer.shoutcastErrorMessage = message;
	}
}
