package com.mivorio.dev609878.app582424;

final class Audio623159ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623159 this$0;
    final AudioItem val$item;
    
    Audio623159ShoutcastLoadListener(final Audio623159 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 record the returned HTML on this$0. Every other code is ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
