/*
 * Callback for a completed track-info lookup on one AudioItem. It closes dialog 3, fills the
 * activity's fields from the item and the optional TrackInfo, sets infoReady and opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623123TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        // This runs first, before any field is written.
        Audio623123.access$4900(outer);
        // The URLs always come from the item; only artist, album and genre come from info.
        outer.trackUrl = item.url;
        // A null info still completes the flow. The fields are cleared so values from an earlier
        // track do not remain.
        if (info != null)
        {
            outer.artist = info.artist;
            outer.album = info.album;
            outer.genre = info.genre;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        // title is blanked on both branches, so no value from info reaches it.
        outer.title = "";
        outer.imageUrl = item.imageUrl;
        // This is called once every field is assigned. access$5100 follows only after infoReady is
        // set.
        Audio623123.access$4700(outer);
        // Set before showDialog(2), so it is already true when that dialog is requested.
        outer.infoReady = true;
        Audio623123.access$5100(outer);
        outer.showDialog(2);
    }

    Audio623123TrackInfoListener(Audio623123 audio623123_this, AudioItem audioitem)
    {
        outer = audio623123_this;
        item = audioitem;
    }

    final Audio623123 outer;
    final AudioItem item;
}
