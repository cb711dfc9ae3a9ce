package com.mivorio.dev609878.app582424;

final class Audio623120$17
        implements TrackInfoCallback
{
    final Audio623120 outer;
    final AudioItem audioItem;

    Audio623120$17(Audio623120 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }

    /**
     * Removes dialog 3 before showing dialog 2. A null info blanks artist, album and genre, and
     * the comment is always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        Audio623120.access$4900(outer);
        outer.infoTitle = audioItem.title;
        if (info != null)
        {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = audioItem.location;
        Audio623120.access$4700(outer);
        // Set before showDialog so the dialog is built while the flag is already true.
        outer.showingTrackInfo = true;
        Audio623120.access$5100(outer);
        outer.showDialog(2);
    }
}
