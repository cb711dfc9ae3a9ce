/*
 * Turns a TrackInfo result for one AudioItem into dialog 2 on the activity. Title and description
 * come from the item, and artist, album and year come from the result. trackInfoShoutcast is
 * cleared. prepareTrackInfo runs before any field is written, refreshTrackInfoViews runs after,
 * and showingTrackInfo is set before the dialog opens.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fills the track info fields, then swaps dialog 3 for dialog 2.
 */
final class Audio623104TrackInfoListener implements TrackInfoListener {

    final Audio623104 activity;
    final AudioItem item;

    Audio623104TrackInfoListener(Audio623104 audio623104, AudioItem audioItem)
    {
        activity = audio623104;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.prepareTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from item.
        if (trackinfo != null)
        {
            // These are copied as given. A TrackInfo built by AssetInfoTask.readTags can carry
            // null for a tag the file lacks, and that null ends up here.
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This is cleared on every call, whether or not a result arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // Here the reset runs after the refresh and after the flag is set. The Runnable variant
        // resets before filling the fields.
        activity.resetTrackInfoViews();
        activity.showDialog(2);
    }
}
