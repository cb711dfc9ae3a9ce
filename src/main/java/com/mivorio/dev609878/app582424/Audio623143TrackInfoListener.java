/*
 * Receives the TrackInfo result for one AudioItem and copies it into Audio623143's trackInfo
 * fields before opening dialog 2. Title and description come from the bound item, and artist,
 * album and year come from the result. trackInfoTask is cleared at the start and
 * pendingTrackInfoItem just before showDialog, so the activity no longer records the request as
 * outstanding.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fills the track info fields for the item and shows dialog 2 once track info arrives.
 */
final class Audio623143TrackInfoListener implements TrackInfoListener {

     final Audio623143 activity;

     final AudioItem item;

     Audio623143TrackInfoListener(Audio623143 audio623143, AudioItem audioitem) {
            activity = audio623143;
            item = audioitem;
    }

     @Override
     public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
         activity.trackInfoTitle = item.title;
         // A null result blanks artist, album and year so values from an earlier track are not
         // shown.
         if (trackinfo != null) {
             activity.trackInfoArtist = trackinfo.artist;
             activity.trackInfoAlbum = trackinfo.album;
             activity.trackInfoYear = trackinfo.year;
         } else {
             activity.trackInfoArtist = "";
             activity.trackInfoAlbum = "";
             activity.trackInfoYear = "";
         }
         // The Shoutcast field is always cleared for this kind of item.
         activity.trackInfoShoutcast = "";
         activity.trackInfoDescription = item.description;
         // The scroll offset is reset to 0 so the dialog for this item does not reuse a previous
         // item's position.
         activity.trackInfoScrollY = 0;
         activity.showingTrackInfo = true;
         activity.pendingTrackInfoItem = null;
         activity.showDialog(2);
     }
}
