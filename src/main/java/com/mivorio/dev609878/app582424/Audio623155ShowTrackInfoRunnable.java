/*
 * Builds the track info display for one item on an Audio623155 activity without any lookup result:
 * it drops dialog 3, clears the pending request and shows dialog 2 from the item alone.
 */
package com.mivorio.dev609878.app582424;

final class Audio623155ShowTrackInfoRunnable
    implements Runnable
{
    final Audio623155 activity;
    final AudioItem item;

    /**
     * Used when no track metadata is available. Only the title and description come from the item;
     * artist, album, year and shoutcast are cleared.
     */
    @Override
    public final void run()
    {
        // removeDialog discards dialog 3 rather than only hiding it, so a later showDialog(3)
        // builds it anew.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        // Reset to 0 on every display rather than carried over from a previous item.
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio623155ShowTrackInfoRunnable(Audio623155 audio623155, AudioItem audioitem)
    {
        activity = audio623155;
        item = audioitem;
    }
}
