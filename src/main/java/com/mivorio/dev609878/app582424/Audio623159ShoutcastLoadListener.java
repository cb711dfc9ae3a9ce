package com.mivorio.dev609878.app582424;

final class Audio623159ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623159 activity;
    final AudioItem item;
    
    Audio623159ShoutcastLoadListener(final Audio623159 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String text, final int errorCode) {
        // Only codes -3 and -1 record the returned HTML on activity. Every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = text;
        }
    }
}
