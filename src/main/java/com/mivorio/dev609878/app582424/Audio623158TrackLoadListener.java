/*
 * Forwards the outcome of a Shoutcast lookup for one item to an Audio623158 activity.
 */
package com.mivorio.dev609878.app582424;

/**
 * Passes Shoutcast info for one item to the activity.
 */
final class Audio623158TrackLoadListener implements ShoutcastInfoTask.LoadListener
{
	final Audio623158 activity;
	final AudioItem item;
	
	Audio623158TrackLoadListener(Audio623158 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onLoaded(ShoutcastInfo info)
	{
		activity.showTrackInfo( item, info );
	}

	@Override
	public void onError(String text, int errorCode)
	{
		// Only ERROR_BAD_PAGE and ERROR_HTTP keep their text in lastBadHtml; other codes leave it
		// unchanged.
		if ( errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP )
			activity.lastBadHtml = text;
	}
}
