/*
 * Runnable that closes dialog 3, runs access$4900 and access$5100 on the activity, and fills its
 * info fields for one AudioItem. It then opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623128ShowTrackInfoRunnable
implements Runnable {
    final /* synthetic */AudioItem val$item;
    final /* synthetic */Audio623128 this$0;

    Audio623128ShowTrackInfoRunnable(Audio623128 audio623128, AudioItem audioItem) {
        this.this$0 = audio623128;
        this.val$item = audioItem;
    }

    /**
     * Fills the same fields as the track-info callback but with no track data. Only the title and
     * description come from the item.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio623128.access$4900(this.this$0);
        Audio623128.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Artist, album, year and comment are blanked, so an earlier item's values are not left
        // behind.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        // This runs after every field is set. showingInfoDialog is set after it.
        Audio623128.access$4700(this.this$0);
        this.this$0.showingInfoDialog = true;
        this.this$0.showDialog(2);
    }
}
