/*
 * Runs on Audio623153 when an item has no looked-up track info, opening dialog 2 with the item's
 * title and url.
 */
package com.mivorio.dev609878.app582424;

final class Audio623153ShowTrackInfoRunnable
    implements Runnable
{
    final Audio623153 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same sequence as the track-info callback, but only the title and url are known. The
        // other fields are cleared.
        audio.removeDialog(3);
        // access$4900 and access$5100 both run here before any field is set, whereas the track
        // info listener calls access$5100 only after trackInfoReady is set.
        Audio623153.access$4900(audio);
        Audio623153.access$5100(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        // trackInfoUrl comes from the item, not from any track info.
        audio.trackInfoUrl = item.url;
        Audio623153.access$4700(audio);
        // The ready flag is set after all fields are assigned.
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }

    Audio623153ShowTrackInfoRunnable(Audio623153 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
}
