/*
 * Fills the activity's track info fields from an asynchronously loaded TrackInfo and the
 * listener's item, then removes dialog 3, clears infoTask and pendingItem, and shows dialog 2.
 */
package com.mivorio.dev609878.app582424;

/**
 * Listener to show track info when loaded asynchronously.
 */
final class ShowTrackInfoListener implements TrackInfoListener
{
    final Audio623109 activity;
    final AudioItem item;

    ShowTrackInfoListener(Audio623109 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        this.activity.infoTask = null;

        activity.trackTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than left null.
        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        this.activity.pendingItem = null;

        activity.showDialog(2);
    }
}
