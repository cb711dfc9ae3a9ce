/*
 * Implements StreamInfoLoader.LoadListener for Audio623145. A result is passed to showStreamInfo
 * together with the bound item, and an error may record the reported url in streamErrorUrl.
 */
package com.mivorio.dev609878.app582424;

/**
 * Load listener bound to one item, passing stream info for that item to the activity.
 */
final class Audio623145ShoutcastLoadListener implements StreamInfoLoader.LoadListener
{
	final AudioItem item;
	final Audio623145 audio;

	Audio623145ShoutcastLoadListener(Audio623145 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(ShoutcastInfo si)
	{
		// The item captured at construction is passed, not whichever item is current when the
		// result arrives.
		audio.showStreamInfo(item, si);
	}

	@Override
	public final void onError(String url, int responseCode)
	{
		// Remember the URL only for these two response codes
		if ((responseCode == -3) || (responseCode == -1))
		{
			// For any other code, streamErrorUrl keeps its previous value.
			audio.streamErrorUrl = url;
		}
	}
}
