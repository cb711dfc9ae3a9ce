package com.mivorio.dev609878.app582424;

final class Audio623159ShowTrackInfoRunnable implements Runnable {
    final Audio623159 this$0;
    final AudioItem val$item;
    
    Audio623159ShowTrackInfoRunnable(final Audio623159 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Same as the listener path but with no lookup. Here the pending item is cleared before
        // the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
