/*
 * Runnable for one item that resets the activity's track info through Audio623167.resetTrackInfo
 * and then prepares the dialog. It fills only title and description from the item and writes empty
 * strings, not null, to artist, album, year and shoutcast. showingTrackInfo is set only after
 * refreshTrackInfoFields has run, just before dialog 2 is shown.
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows dialog 2 with only the item's title and description, in place of dialog 3.
 */
final class Audio623167ShowTrackInfoRunnable implements Runnable {

    final Audio623167 _this;
    final AudioItem item;

    Audio623167ShowTrackInfoRunnable(Audio623167 activity, AudioItem item) {
        this._this = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this._this.removeDialog(3);
        Audio623167.resetTrackInfo(this._this);
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike the
        // TrackInfoListener path.
        Audio623167.prepareTrackInfoDialog(this._this);
        this._this.trackInfoTitle = this.item.title;
        this._this.trackInfoArtist = "";
        this._this.trackInfoAlbum = "";
        this._this.trackInfoYear = "";
        this._this.trackInfoShoutcast = "";
        this._this.trackInfoDescription = this.item.description;
        Audio623167.refreshTrackInfoFields(this._this);
        this._this.showingTrackInfo = true;
        this._this.showDialog(2);
    }

}
