/*
 * Applies a TrackInfo result for one item to an Audio623164 activity and shows dialog 2. Title and
 * description come from the item; artist, album and year come from trackinfo when it is non-null.
 */
package com.mivorio.dev609878.app582424;

final class Audio623164TrackInfoListener
    implements TrackInfoListener
{

    final Audio623164 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // prepareTrackInfo runs before any field is written.
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // left in the fields.
        if (trackinfo == null)
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        } else
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        // The Shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // refreshTrackInfoViews runs once all fields are set. resetTrackInfoViews follows after
        // showingTrackInfo is true, the reverse of the order in Audio623164ShowTrackInfoRunnable.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoViews();
        outer.showDialog(2);
    }

    Audio623164TrackInfoListener(Audio623164 audio623164, AudioItem audioitem)
    {
        outer = audio623164;
        item = audioitem;
    }
}
