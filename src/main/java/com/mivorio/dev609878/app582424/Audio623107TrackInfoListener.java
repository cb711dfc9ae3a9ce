/*
 * Turns a TrackInfo result for one item into dialog 2 on Audio623107. After dialog 3 is removed,
 * access$4900 runs and the infoDialog fields are written. Title and description come from the
 * item, and track title, artist and album come from the result, while the comment is blank.
 * access$4700 then runs, showingInfoDialog is set, and access$5100 runs last before the dialog
 * opens.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fills the info dialog fields from track info, then shows the dialog.
 */
final class Audio623107TrackInfoListener implements com.mivorio.dev609878.app582424.TrackInfoListener {

    Audio623107TrackInfoListener(com.mivorio.dev609878.app582424.Audio623107 activity, com.mivorio.dev609878.app582424.AudioItem item)
    {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onTrackInfo(com.mivorio.dev609878.app582424.TrackInfo trackInfo)
    {
        // Removing dialog 3 first means it is gone before dialog 2 is shown.
        this.activity.removeDialog(3);
        com.mivorio.dev609878.app582424.Audio623107.access$4900(this.activity);
        this.activity.infoDialogTitle = this.item.title;
        // Null track info leaves empty strings rather than nulls in the dialog fields.
        if (trackInfo == null) {
            this.activity.infoDialogTrackTitle = "";
            this.activity.infoDialogArtist = "";
            this.activity.infoDialogAlbum = "";
        } else {
            // These are copied as given, so a tag that is null in the result stays null in the
            // dialog fields.
            this.activity.infoDialogTrackTitle = trackInfo.title;
            this.activity.infoDialogArtist = trackInfo.artist;
            this.activity.infoDialogAlbum = trackInfo.album;
        }
        // The comment is blank on every call, whether or not a result arrived.
        this.activity.infoDialogComment = "";
        this.activity.infoDialogDescription = this.item.description;
        com.mivorio.dev609878.app582424.Audio623107.access$4700(this.activity);
        this.activity.showingInfoDialog = true;
        // This runs after the flag is set. In the Runnable fallback, access$5100 runs before any
        // field is written.
        com.mivorio.dev609878.app582424.Audio623107.access$5100(this.activity);
        // All fields are set before this call, so the dialog reads the new values.
        this.activity.showDialog(2);
        return;
    }

    final com.mivorio.dev609878.app582424.AudioItem item;

    final com.mivorio.dev609878.app582424.Audio623107 activity;
}
