/*
 * Copies a TrackInfo result for one item into Audio623154's trackInfo fields and opens dialog 2.
 * Title and description come from the item, and artist, album and year come from the result.
 */
package com.mivorio.dev609878.app582424;

final class Audio623154TrackInfoListener implements TrackInfoListener {
    final Audio623154 activity;
    final AudioItem item;

    Audio623154TrackInfoListener(Audio623154 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Missing track info leaves the fields blank
        // rather than holding values from an earlier track. The Shoutcast field is always cleared
        // here.
        activity.removeDialog(3);
        // pendingTask is cleared at the start, but pendingItem only at the end, just before
        // showDialog(2).
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // trackInfoScrollY goes back to 0 so an offset from an earlier item is not reused.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
