/*
 * Callback for a track info lookup on one item in Audio623167. It resets the activity's track
 * info, then writes title and description from the item and artist, album and year from the
 * result, and refreshes the fields. Only after that does it prepare and show dialog 2. Shoutcast
 * is always cleared, because this path copies no shoutcast value from the result.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio623167TrackInfoListener implements TrackInfoListener {

    final Audio623167 _this;
    final AudioItem item;

    Audio623167TrackInfoListener(Audio623167 activity, AudioItem item) {
        this._this = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 goes first, before any field changes.
        this._this.removeDialog(3);
        Audio623167.resetTrackInfo(this._this);
        this._this.trackInfoTitle = this.item.title;
        // A null lookup result blanks artist, album and year; title and description always come
        // from the item.
        if (info != null) {
            this._this.trackInfoArtist = info.artist;
            this._this.trackInfoAlbum = info.album;
            this._this.trackInfoYear = info.year;
        } else {
            this._this.trackInfoArtist = "";
            this._this.trackInfoAlbum = "";
            this._this.trackInfoYear = "";
        }

        this._this.trackInfoShoutcast = "";
        this._this.trackInfoDescription = this.item.description;
        Audio623167.refreshTrackInfoFields(this._this);
        // Set before showDialog so the dialog is built in the showing state.
        this._this.showingTrackInfo = true;
        Audio623167.prepareTrackInfoDialog(this._this);
        this._this.showDialog(2);
    }

}
