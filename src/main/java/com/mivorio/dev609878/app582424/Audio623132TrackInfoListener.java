/*
 * Completes a track-info lookup for one item, taking a result that may be null. The activity's
 * infoTask is cleared first and trackInfoItem last, and the trackInfo fields are filled in
 * between. Title and description come from the item, artist, album and year come from the result,
 * and the shoutcast field is left blank.
 */
package com.mivorio.dev609878.app582424;

final class Audio623132TrackInfoListener implements TrackInfoListener {

    final Audio623132 activity;
    final AudioItem item;

    Audio623132TrackInfoListener(Audio623132 audio623132, AudioItem audioitem) {
        activity = audio623132;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so that no values from an earlier
        // item remain.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for the new item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
