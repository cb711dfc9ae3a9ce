/*
 * Applies a TrackInfo result for one item to an Audio623159 activity and shows dialog 2. Title and
 * description come from the item; artist, album and year come from trackInfo, or are blanked when
 * it is null. trackInfoTask is cleared at the start and trackInfoItem at the end, so both are
 * empty once the dialog shows.
 */
package com.mivorio.dev609878.app582424;

final class Audio623159TrackInfoListener implements TrackInfoListener {
    final Audio623159 activity;
    final AudioItem item;
    
    Audio623159TrackInfoListener(final Audio623159 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // trackInfoShoutcast is blanked on this path, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll restarts at 0 for every result.
        this.activity.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
    }
}
