/*
 * Fallback that opens dialog 2 on Audio623143 for an item with no looked-up track details: it
 * removes dialog 3, clears the pending task and item, fills title and description from the item,
 * and blanks the rest.
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows dialog 2 using only the item's title and description.
 */
final class Audio623143ShowTrackInfoRunnable implements Runnable {

     final Audio623143 activity;

     final AudioItem item;

     Audio623143ShowTrackInfoRunnable(Audio623143 audio623143, AudioItem audioitem) {
            activity = audio623143;
            item = audioitem;
    }

     @Override
     public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
         activity.pendingTrackInfoItem = null;
         activity.trackInfoTitle = item.title;
         // The other fields are blanked so values from an earlier track do not carry over.
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
         activity.trackInfoShoutcast = "";
         activity.trackInfoDescription = item.description;
         // trackInfoScrollY is reset to 0 so an offset saved from an earlier display is not reused
         // for this item.
         activity.trackInfoScrollY = 0;
         // showingTrackInfo is set before showDialog(2), so any code that reads it while the
         // dialog is being shown sees true.
         activity.showingTrackInfo = true;
         activity.showDialog(2);
     }
}
