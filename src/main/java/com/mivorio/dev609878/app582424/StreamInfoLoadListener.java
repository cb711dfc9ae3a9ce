package com.mivorio.dev609878.app582424;

/**
 * Passes stream-info results for one AudioItem to the outer object. Loaded Shoutcast info goes to
 * showTrackInfo, and a response of -3 or -1 stores the URL in lastFailedUrl.
 */
final class StreamInfoLoadListener implements StreamInfoLoader.LoadListener {
	final Audio623146 outer;
	final AudioItem item;

	StreamInfoLoadListener(Audio623146 audio623146, AudioItem item) {
		outer = audio623146;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(final ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onStreamInfoResponse(final String url, final int response) {
		// remember the URL whose request ended with an error response
		if (response == -3 || response == -1) {
			outer.lastFailedUrl = url;
		}

	}
}
