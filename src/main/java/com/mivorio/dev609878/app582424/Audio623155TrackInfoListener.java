package com.mivorio.dev609878.app582424;

final class Audio623155TrackInfoListener implements TrackInfoListener {
    final Audio623155 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.infoTitle = val$item.title;
        // A null trackinfo blanks artist, album and year instead of keeping an earlier item's
        // values.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Shoutcast info is cleared on every call, so a value from an earlier stream is never
        // shown here.
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.infoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    Audio623155TrackInfoListener(Audio623155 audio623155, AudioItem audioitem)
    {
        this$0 = audio623155;
        val$item = audioitem;
    }
}
