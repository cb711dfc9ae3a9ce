/*
 * Forwards a Shoutcast lookup for one item to its Audio623156 owner. Success goes to showTrackInfo
 * with the item; only ERROR_BAD_PAGE or ERROR_HTTP errors keep their message in lastBadHtml, and
 * other failures are ignored.
 */
package com.mivorio.dev609878.app582424;

final class Audio623156ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener
{
	private final Audio623156 owner;
	private final AudioItem item;
	
	Audio623156ShoutcastLoadListener(Audio623156 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) 
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) 
	{
		if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP)
			owner.lastBadHtml = errorMessage;
	}
}
