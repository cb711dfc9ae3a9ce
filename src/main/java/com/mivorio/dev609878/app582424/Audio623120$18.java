package com.mivorio.dev609878.app582424;

final class Audio623120$18
        implements Runnable
{
    final Audio623120 outer;
    final AudioItem audioItem;

    Audio623120$18(Audio623120 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }

    /**
     * Same fields as a null TrackInfo, but access$5100 runs before the fields are filled in.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio623120.access$4900(outer);
        Audio623120.access$5100(outer);
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = audioItem.location;
        Audio623120.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
