/*
 * Moves the activity from dialog 3 to dialog 2 for an item that has no looked-up tags. It calls
 * prepareTrackInfo and resetTrackInfoViews, then fills the trackInfo fields from the item alone.
 * It refreshes the views and sets showingTrackInfo.
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows dialog 2 with only the item's title and description. Every other track info field is
 * blank.
 */
final class Audio623104ShowTrackInfoRunnable implements Runnable {

    final Audio623104 activity;
    final AudioItem item;

    Audio623104ShowTrackInfoRunnable(Audio623104 audio623104, AudioItem audioItem)
    {
        activity = audio623104;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.prepareTrackInfo();
        // Runs before the fields are assigned, and the refresh below then applies them.
        activity.resetTrackInfoViews();
        activity.trackInfoTitle = item.title;
        // These are empty strings rather than null, so values left by an earlier track are
        // overwritten.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // showingTrackInfo is already true by the time dialog 2 is shown.
        activity.showDialog(2);
    }
}
