/*
 * Passes a shoutcast load result for one AudioItem to Audio623140, and keeps the HTML from certain
 * failures.
 */
package com.mivorio.dev609878.app582424;

// implements ShoutcastInfoTask.LoadListener
final class AudioItemLoadCallback implements ShoutcastInfoTask.LoadListener
	{

	AudioItemLoadCallback(Audio623140 audio, AudioItem item)
		{
		this.audio = audio;
		this.item = item;
		}

	@Override
	public final void onLoaded(ShoutcastInfo info)
		{
		Audio623140.applyShoutcastInfo(this.audio, this.item, info);
		}

	@Override
	public final void onError(String html, int errorCode)
		{
		// Only error codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		if ((errorCode == -3) || (errorCode == -1)) this.audio.lastBadHtml = html;
		}

	private final Audio623140 audio;
	private final AudioItem item;
	}
