/*
 * Opens dialog 2 for an item that has no looked-up tags. After dialog 3 is removed, it calls
 * access$4900 and access$5100 and writes the six infoDialog fields from the item alone. It then
 * calls access$4700 and sets showingInfoDialog before showDialog(2).
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows the info dialog with only the item's title and description. Every track field is blanked.
 */
final class Audio623107ShowTrackInfoRunnable implements java.lang.Runnable {

    Audio623107ShowTrackInfoRunnable(com.mivorio.dev609878.app582424.Audio623107 activity, com.mivorio.dev609878.app582424.AudioItem item)
    {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        com.mivorio.dev609878.app582424.Audio623107.access$4900(this.activity);
        com.mivorio.dev609878.app582424.Audio623107.access$5100(this.activity);
        // Only the title and description carry data from the item.
        this.activity.infoDialogTitle = this.item.title;
        // Track title, artist, album and comment become blank strings, not null, so nothing from
        // an earlier item is left in them.
        this.activity.infoDialogTrackTitle = "";
        this.activity.infoDialogArtist = "";
        this.activity.infoDialogAlbum = "";
        this.activity.infoDialogComment = "";
        this.activity.infoDialogDescription = this.item.description;
        // access$4700 runs only after all six fields hold this item's values.
        com.mivorio.dev609878.app582424.Audio623107.access$4700(this.activity);
        this.activity.showingInfoDialog = true;
        // Fields are assigned before showing, so the dialog reads the new values.
        this.activity.showDialog(2);
        return;
    }

    final com.mivorio.dev609878.app582424.AudioItem item;

    final com.mivorio.dev609878.app582424.Audio623107 activity;
}
