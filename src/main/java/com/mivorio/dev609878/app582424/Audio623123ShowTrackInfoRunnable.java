/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem with no fetched track info.
 * trackUrl and imageUrl come from the item, and the text fields are blanked.
 */
package com.mivorio.dev609878.app582424;

final class Audio623123ShowTrackInfoRunnable
    implements Runnable
{

    /**
     * Same end state as the TrackInfoListener callback with null info. The difference is that
     * access$5100 runs before the fields are set, not after.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio623123.access$4900(outer);
        Audio623123.access$5100(outer);
        outer.trackUrl = item.url;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.title = "";
        outer.imageUrl = item.imageUrl;
        // access$4700 runs only after every field is written. infoReady is set next, and then
        // dialog 2 is requested.
        Audio623123.access$4700(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }

    Audio623123ShowTrackInfoRunnable(Audio623123 audio623123_this, AudioItem audioitem)
    {
        outer = audio623123_this;
        item = audioitem;
    }

    final Audio623123 outer;
    final AudioItem item;
}
