/*
 * Fills the activity's detail fields once track info arrives for one AudioItem, then shows dialog
 * 2. The steps match Audio623115ShowDetailsRunnable, with two differences. Artist, album and genre
 * come from the TrackInfo, and access$5100 runs just before showDialog(2) instead of before the
 * fields are set.
 */
package com.mivorio.dev609878.app582424;

final class Audio623115TrackInfoListener implements TrackInfoListener {
    final Audio623115 activity;
    final AudioItem item;

    Audio623115TrackInfoListener(Audio623115 audio623115, AudioItem audioitem) {
        activity = audio623115;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio623115.access$4900(activity);
        activity.detailTitle = item.title;
        // A null TrackInfo still opens the details, with artist, album and genre left empty.
        if(trackinfo == null) {
            activity.detailArtist = "";
            activity.detailAlbum = "";
            activity.detailGenre = "";
        } else {
            activity.detailArtist = trackinfo.artist;
            activity.detailAlbum = trackinfo.album;
            activity.detailGenre = trackinfo.genre;
        }
        activity.detailComment = "";
        activity.detailDescription = item.description;
        Audio623115.access$4700(activity);
        activity.showingDetails = true;
        Audio623115.access$5100(activity);
        activity.showDialog(2);
    }
}
