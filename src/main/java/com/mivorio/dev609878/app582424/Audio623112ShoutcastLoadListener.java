/*
 * Ties one AudioItem to a ShoutcastInfoLoader request on Audio623112. Success passes the owner,
 * the item and the info to the static access$3100, and failure can keep the html in lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

final class Audio623112ShoutcastLoadListener implements ShoutcastInfoLoader.LoadListener
{
	final AudioItem item;

	Audio623112ShoutcastLoadListener(Audio623112 audio623112, AudioItem audioitem)
	{
		outer = audio623112;
		item = audioitem;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
	{
		Audio623112.access$3100(outer, item, shoutcastinfo);
	}

	@Override
	public final void onLoadFailed(String html, int statusCode)
	{
		// Only codes -3 and -1 keep the returned html; any other failure leaves lastBadHtml as it
		// was.
		if((statusCode == -3) || (statusCode == -1))
			outer.lastBadHtml = html;
	}

	/**
	 * Set once in the constructor and shared by both callbacks.
	 */
	private final Audio623112 outer;
}
