/*
 * Writes a TrackInfo result for one item into Audio623153's fields and opens dialog 2. Title and
 * url come from the item, and artist, album and year come from the result, which is read only when
 * it is not null.
 */
package com.mivorio.dev609878.app582424;

final class Audio623153TrackInfoListener
    implements TrackInfoListener
{
    final Audio623153 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        Audio623153.access$4900(audio);
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // trackInfoComment is emptied on every call, and the result plays no part in it.
        audio.trackInfoComment = "";
        audio.trackInfoUrl = item.url;
        Audio623153.access$4700(audio);
        // The ready flag is set only after every field is assigned, so the dialog reads complete
        // values.
        audio.trackInfoReady = true;
        // Here access$5100 follows the ready flag, immediately before showDialog(2).
        Audio623153.access$5100(audio);
        audio.showDialog(2);
    }

    Audio623153TrackInfoListener(Audio623153 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
}
