package com.mivorio.dev609878.app582424;

/**
 * Fills the track info fields for the item and shows dialog 2 once track info arrives.
 */
final class Audio623143TrackInfoListener implements TrackInfoListener {

     final Audio623143 this$0;

     final AudioItem val$item;

     Audio623143TrackInfoListener(Audio623143 audio623143, AudioItem audioitem) {
            this$0 = audio623143;
            val$item = audioitem;
    }

     @Override
     public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
         this$0.trackInfoTitle = val$item.title;
         // A null result blanks artist, album and year so values from an earlier track are not
         // shown.
         if (trackinfo != null) {
             this$0.trackInfoArtist = trackinfo.artist;
             this$0.trackInfoAlbum = trackinfo.album;
             this$0.trackInfoYear = trackinfo.year;
         } else {
             this$0.trackInfoArtist = "";
             this$0.trackInfoAlbum = "";
             this$0.trackInfoYear = "";
         }
         // The Shoutcast field is always cleared for this kind of item.
         this$0.trackInfoShoutcast = "";
         this$0.trackInfoDescription = val$item.description;
         this$0.trackInfoScrollY = 0;
         this$0.showingTrackInfo = true;
         this$0.pendingTrackInfoItem = null;
         this$0.showDialog(2);
     }
}
