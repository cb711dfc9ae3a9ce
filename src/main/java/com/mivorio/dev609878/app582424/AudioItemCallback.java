/*
 * Passes ShoutcastInfoTask results for one AudioItem back to Audio623114: a successful load shows
 * that item's track info, bad-page or HTTP errors store the error text in lastBadHtml, and other
 * error codes are ignored.
 */
package com.mivorio.dev609878.app582424;

import com.mivorio.dev609878.app582424.ShoutcastInfoTask.LoadListener;

final class AudioItemCallback
implements LoadListener
{
	final Audio623114 audio;
	final AudioItem item;

	AudioItemCallback(final Audio623114 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo trackMetadata)
	{
		audio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(final String error, final int errorCode)
	{
		if ((errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE) || (errorCode == ShoutcastInfoTask.ERROR_HTTP))
		{
			audio.lastBadHtml = error;
		}			
	}
}
