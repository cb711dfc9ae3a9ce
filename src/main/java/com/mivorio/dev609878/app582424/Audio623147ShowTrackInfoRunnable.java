/*
 * Fallback for an Audio623147 item with no looked-up track info. It removes dialog 3, calls
 * resetTrackInfo and prepareTrackInfoDialog, fills infoTitle and infoLocation from the item and
 * blanks the other info fields. It then pushes them with updateTrackInfoFields and opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows the info dialog with only the item's title and location. All other fields are left empty.
 */
final class Audio623147ShowTrackInfoRunnable implements
        Runnable {

    final Audio623147 activity;
    final AudioItem item;

    Audio623147ShowTrackInfoRunnable(Audio623147 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the old info reset before any field is filled.
        this.activity.removeDialog(3);
        Audio623147.resetTrackInfo(this.activity);
        // Here prepareTrackInfoDialog runs before the fields are filled, whereas the track info
        // listener calls it only after showingTrackInfo is set.
        Audio623147.prepareTrackInfoDialog(this.activity);
        this.activity.infoTitle =
                this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation =
                this.item.location;
        Audio623147.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
