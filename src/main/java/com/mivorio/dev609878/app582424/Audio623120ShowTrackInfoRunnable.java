/*
 * Runnable that shows dialog 2 for one AudioItem when no track info was fetched. It uses the
 * item's title and description and blanks every other track field.
 */
package com.mivorio.dev609878.app582424;

final class Audio623120ShowTrackInfoRunnable
        implements Runnable
{
    final Audio623120 outer;
    final AudioItem audioItem;

    Audio623120ShowTrackInfoRunnable(Audio623120 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }

    /**
     * Same fields as a null TrackInfo, but hideTrackInfoProgress runs before the fields are filled in.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.hideTrackInfoProgress();
        outer.trackTitle = audioItem.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = audioItem.description;
        // This runs only after all six fields are assigned. showingTrackInfo is set afterwards,
        // just before dialog 2 is requested.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
