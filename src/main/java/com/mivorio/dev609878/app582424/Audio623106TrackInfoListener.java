/*
 * Turns a TrackInfo result for one item into dialog 2 on the owning Audio623106. prepareTrackInfo
 * runs first. Then the six trackInfo fields are written: title and description from the item,
 * artist, album and year from the result, and shoutcast always blank. refreshTrackInfoViews pushes
 * these values, showingTrackInfo is set, and resetTrackInfoViews runs before the dialog opens.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fills the track info fields from trackinfo, then replaces dialog 3 with dialog 2.
 */
final class Audio623106TrackInfoListener implements TrackInfoListener {

   final Audio623106 this$0;
   final AudioItem val$item;

   Audio623106TrackInfoListener(Audio623106 audio623106, AudioItem audiomanageritem)
   {
      this.this$0 = audio623106;
      this.val$item = audiomanageritem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      this.this$0.removeDialog(3);
      Audio623106.prepareTrackInfo(this.this$0);
      this.this$0.trackInfoTitle = val$item.title;
      // A null trackinfo still opens the dialog, with artist, album and year blank. Title and
      // description always come from val$item.
      if (trackinfo != null)
      {
         // These are copied as given, so a tag that is null in the result stays null here.
         this.this$0.trackInfoArtist = trackinfo.artist;
         this.this$0.trackInfoAlbum = trackinfo.album;
         this.this$0.trackInfoYear = trackinfo.year;
      } else
      {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      // This is blank on every call, whether or not a result arrived.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = val$item.description;
      Audio623106.refreshTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      // Reset follows the refresh and the flag here, whereas the Runnable variant resets first.
      Audio623106.resetTrackInfoViews(this.this$0);
      this.this$0.showDialog(2);
   }
}
