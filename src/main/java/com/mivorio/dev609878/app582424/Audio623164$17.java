package com.mivorio.dev609878.app582424;

final class Audio623164$17
    implements TrackInfoListener
{

    final Audio623164 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio623164.access$4900(outer);
        outer.trackTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // left in the fields.
        if (trackinfo == null)
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        } else
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        }
        // The Shoutcast field is always cleared on this path.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio623164.access$4700(outer);
        outer.trackInfoShowing = true;
        Audio623164.access$5100(outer);
        outer.showDialog(2);
    }

    Audio623164$17(Audio623164 audio623164, AudioItem audioitem)
    {
        outer = audio623164;
        item = audioitem;
    }
}
