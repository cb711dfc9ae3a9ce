/*
 * Callback for a completed track-info lookup on one AudioItem. It closes dialog 3, runs
 * access$4900, and fills the activity's info fields from the item and the optional TrackInfo. It
 * then runs access$4700, sets showingInfoDialog, runs access$5100 and opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623128TrackInfoListener
implements TrackInfoListener {
    final /* synthetic */AudioItem val$item;
    final /* synthetic */Audio623128 this$0;

    Audio623128TrackInfoListener(Audio623128 audio623128, AudioItem audioItem) {
        this.this$0 = audio623128;
        this.val$item = audioItem;
    }

    /**
     * Removes dialog 3 before showing dialog 2. When ti is null, artist, album and year are set to
     * empty so values from an earlier item do not carry over.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.this$0.removeDialog(3);
        Audio623128.access$4900(this.this$0);
        // The title always comes from the item, never from ti.
        this.this$0.infoTitle = this.val$item.title;
        if (ti != null) {
            this.this$0.infoArtist = ti.artist;
            this.this$0.infoAlbum = ti.album;
            this.this$0.infoYear = ti.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // The comment is always cleared, and the description always comes from the item, whatever
        // the track info holds.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio623128.access$4700(this.this$0);
        this.this$0.showingInfoDialog = true;
        // Here access$5100 runs after the flag. In the runnable path it runs before the fields are
        // filled.
        Audio623128.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
