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
		// Only error codes -3 and -1 are stored as the screen's error message; all other codes are
		// ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			audio.lastBadHtml = error;
		}			
	}
}
