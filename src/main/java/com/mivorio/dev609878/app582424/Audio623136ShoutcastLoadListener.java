/*
 * Connects a ShoutcastInfoFetcher load for one item to the activity. A ready ShoutcastInfo goes,
 * with the item, to Audio623136.access$3100, and error text may be kept in lastError, where a
 * later matching error replaces the earlier text.
 */
package com.mivorio.dev609878.app582424;

final class Audio623136ShoutcastLoadListener implements ShoutcastInfoFetcher.LoadListener {
    final Audio623136 outer;
    final AudioItem item;

    Audio623136ShoutcastLoadListener(Audio623136 outercls, AudioItem audioitem) {
        outer = outercls;
        item = audioitem;
    }

    @Override
    public final void onTrackReady(ShoutcastInfo shoutcastinfo) {
        Audio623136.access$3100(outer, item, shoutcastinfo);
    }

    @Override
    public final void onTrackError(String s, int i) {
        // Only error codes -3 and -1 record the message. All other codes are ignored.
        if (i == -3 || i == -1)
            outer.lastError = s;
    }
}
