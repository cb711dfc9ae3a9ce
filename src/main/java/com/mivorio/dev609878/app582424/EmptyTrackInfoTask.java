package com.mivorio.dev609878.app582424;

/**
 * A runnable class to display empty track info.
 * Shows the track info dialog with empty fields.
 * @see Runnable
 */
final class EmptyTrackInfoTask implements Runnable
{
    final Audio623109 activity;
    final AudioItem item;

    EmptyTrackInfoTask(Audio623109 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as ShowTrackInfoListener with a null result. Only the title and
        // description come from the item.
        activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        this.activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
