package com.mivorio.dev609878.app582424;

/**
 * Shows dialog 2 using only the item's title and description.
 */
final class Audio623143ShowTrackInfoRunnable implements Runnable {

     final Audio623143 this$0;

     final AudioItem val$item;

     Audio623143ShowTrackInfoRunnable(Audio623143 audio623143, AudioItem audioitem) {
            this$0 = audio623143;
            val$item = audioitem;
    }

     @Override
     public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
         this$0.pendingTrackInfoItem = null;
         this$0.trackInfoTitle = val$item.title;
         // The other fields are blanked so values from an earlier track do not carry over.
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
         this$0.trackInfoShoutcast = "";
         this$0.trackInfoDescription = val$item.description;
         this$0.trackInfoScrollY = 0;
         this$0.showingTrackInfo = true;
         this$0.showDialog(2);
     }
}
