/*
 * Completes a track-info lookup for one item, with a result that may be null. The activity's
 * pendingTask is cleared first and pendingItem last, just before dialog 2. In between, infoTitle
 * and infoDescription come from the item, and artist, album and year come from the result.
 */
package com.mivorio.dev609878.app582424;

final class Audio623135TrackInfoListener implements TrackInfoListener {

    final AudioItem item;

    Audio623135TrackInfoListener(Audio623135 audio623135, AudioItem audioitem) {
        this.activity = audio623135;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.infoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings, so the previous
        // track's values never remain.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The shoutcast field is always cleared for a track.
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        // infoScrollY restarts at 0 for each item.
        activity.infoScrollY = 0;
        // The flag is set before showDialog(2).
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    /**
     * Declared after the method, but assigned in the constructor.
     */
    final Audio623135 activity;
}
