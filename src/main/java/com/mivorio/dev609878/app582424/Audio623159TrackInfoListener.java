package com.mivorio.dev609878.app582424;

final class Audio623159TrackInfoListener implements TrackInfoListener {
    final Audio623159 this$0;
    final AudioItem val$item;
    
    Audio623159TrackInfoListener(final Audio623159 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
