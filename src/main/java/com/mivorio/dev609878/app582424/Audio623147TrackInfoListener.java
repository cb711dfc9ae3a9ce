/*
 * Fills the owning Audio623147's info fields once a TrackInfo lookup finishes for the AudioItem
 * given at construction. The order is fixed: remove dialog 3, resetTrackInfo, assign fields,
 * updateTrackInfoFields, set the flag, prepareTrackInfoDialog, then show dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623147TrackInfoListener implements
        TrackInfoListener {

    final Audio623147 activity;
    final AudioItem item;

    Audio623147TrackInfoListener(Audio623147 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        Audio623147.resetTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;

        // A null trackInfo gives empty artist, album and genre strings instead of null.
        if (trackInfo != null)
        {
            this.activity.infoArtist =
                    trackInfo.artist;
            this.activity.infoAlbum =
                    trackInfo.album;
            this.activity.infoGenre =
                    trackInfo.genre;
        }
        else
        {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }

        // The comment is always emptied; the location comes from the item, not the lookup.
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audio623147.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio623147.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
