/*
 * Receives the track-info result for one item, fills the activity's track fields and opens dialog
 * 2. It does not null any task field itself but calls stopTrackInfoLoading, and then has
 * updateTrackInfoDialog and prepareTrackInfoDialog run on the new values.
 */
package com.mivorio.dev609878.app582424;

//  Callback to handle track info (which may be null)
final class Audio623133TrackInfoCallback implements TrackInfoListener {
    
    final Audio623133 outer;
    final AudioItem item;

    Audio623133TrackInfoCallback(Audio623133 o, AudioItem i) {
        outer = o;
        item = i;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and loading stopped before the fields are refilled and dialog 2 is
        // shown.
        outer.removeDialog(3);
        outer.stopTrackInfoLoading();
        outer.trackTitle = item.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Cleared in both branches.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // updateTrackInfoDialog runs after every field is set. showingTrackInfo is set after it,
        // but before prepareTrackInfoDialog and showDialog(2).
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
