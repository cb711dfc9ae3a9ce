/*
 * Passes a loaded ShoutcastInfo and its AudioItem to Audio623110.access$3100, and on some errors
 * keeps the error text on the owner.
 */
package com.mivorio.dev609878.app582424;

final class Audio623110ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener
{
	private final AudioItem item;
   
	Audio623110ShoutcastLoadListener(final Audio623110 audio623110, final AudioItem item) {
		outer = audio623110;
		this.item = item;
	}
   
	@Override
	public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
		Audio623110.access$3100(outer, item, shoutcastInfo);
	}
   
	@Override
	public final void onError(final String lastBadHtml, final int statusCode) {
		// Only -3 and -1 store the text; any other code, -2 for one, leaves lastBadHtml as it was.
		if (statusCode == -3 || statusCode == -1)
			outer.lastBadHtml = lastBadHtml;
	}
   
	final Audio623110 outer;
}
