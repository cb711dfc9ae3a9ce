/*
 * Replaces dialog 3 with dialog 2 for an item that has no looked-up tags. It goes through the
 * static helpers prepareTrackInfo, resetTrackInfoViews and refreshTrackInfoViews on the owning
 * Audio623106.
 */
package com.mivorio.dev609878.app582424;

/**
 * Opens dialog 2 showing only the item's title and description. All other track info fields are
 * set blank.
 */
final class Audio623106ShowTrackInfoRunnable implements Runnable {

   final Audio623106 this$0;
   final AudioItem val$item;

   Audio623106ShowTrackInfoRunnable(Audio623106 audio623106, AudioItem audiomanageritem)
   {
      this.this$0 = audio623106;
      this.val$item = audiomanageritem;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is removed before anything else, well ahead of showDialog(2).
      this.this$0.removeDialog(3);
      Audio623106.prepareTrackInfo(this.this$0);
      // Runs before the fields are assigned, and the refresh call below then pushes them.
      Audio623106.resetTrackInfoViews(this.this$0);
      this.this$0.trackInfoTitle = val$item.title;
      // Blank strings, not null, replace whatever an earlier track left in these fields.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = val$item.description;
      Audio623106.refreshTrackInfoViews(this.this$0);
      // This is set before showDialog(2), so the flag is already true when the activity creates or
      // prepares the dialog.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
