/*
 * Passes a Shoutcast lookup for one item back to an Audio623161 activity. onLoaded calls
 * showTrackInfo with the item, and onError keeps the message in lastBadHtml only for
 * ERROR_BAD_PAGE or ERROR_HTTP, ignoring other codes.
 */
package com.mivorio.dev609878.app582424;

final class Audio623161ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
	/*
	 * Simple LoadListener implementation for streamInfoTask
	 */
    private final Audio623161 activity;
	private final AudioItem item;
	
	Audio623161ShoutcastLoadListener(final Audio623161 activity, final AudioItem item){
    	this.activity = activity;
    	this.item = item;
    }
	
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String message, final int error) {
		if (error == ShoutcastInfoTask.ERROR_BAD_PAGE || error == ShoutcastInfoTask.ERROR_HTTP){
			activity.lastBadHtml = message;
        }
	}

}
