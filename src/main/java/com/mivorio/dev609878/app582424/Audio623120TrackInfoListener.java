/*
 * Callback for a completed track-info lookup on one AudioItem. It closes dialog 3, resets the
 * activity's track fields and refills them from the item and the optional TrackInfo, refreshes the
 * views and opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623120TrackInfoListener
        implements TrackInfoListener
{
    final Audio623120 outer;
    final AudioItem audioItem;

    Audio623120TrackInfoListener(Audio623120 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }

    /**
     * Removes dialog 3 before showing dialog 2. A null info blanks artist, album and year, and
     * the stream details are always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // The title always comes from the item, on both the null and non-null branches.
        outer.trackTitle = audioItem.title;
        if (info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = audioItem.description;
        outer.updateTrackInfoViews();
        // Set before showDialog so the dialog is built while the flag is already true.
        outer.showingTrackInfo = true;
        // Here hideTrackInfoProgress runs after the fields and the flag are set. The runnable path
        // calls it before filling them.
        outer.hideTrackInfoProgress();
        outer.showDialog(2);
    }
}
