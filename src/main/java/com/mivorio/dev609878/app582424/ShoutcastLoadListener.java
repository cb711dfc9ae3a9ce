/*
 * Forwards Shoutcast info results to the activity for display and, on error, keeps the raw
 * response for two status codes.
 */
package com.mivorio.dev609878.app582424;

final class ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
	final Audio623152 activity;
	final AudioItem item;

	ShoutcastLoadListener(final Audio623152 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
		Audio623152.showTrackInfo(activity, item, shoutcastInfo);
	}

	@Override
	public final void onError(final String response, final int status) {
		// Only statuses -3 and -1 store the response; every other error is ignored.
		if (status == -3 || status == -1) {
			activity.lastBadHtml = response;
		}		
		
	}
}
