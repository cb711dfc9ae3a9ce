/*
 * Shows dialog 2 for one item on an Audio623164 activity without a lookup result, blanking artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev609878.app582424;

final class Audio623164ShowTrackInfoRunnable
    implements Runnable
{

    final Audio623164 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.prepareTrackInfo();
        // prepareTrackInfo and resetTrackInfoViews run before the fields are set, and
        // refreshTrackInfoViews runs after all of them.
        outer.resetTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio623164ShowTrackInfoRunnable(Audio623164 audio623164, AudioItem audioitem)
    {
        outer = audio623164;
        item = audioitem;
    }
}
