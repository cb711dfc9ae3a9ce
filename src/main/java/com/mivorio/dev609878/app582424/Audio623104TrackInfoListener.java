package com.mivorio.dev609878.app582424;

/**
 * Fills the track info fields, then swaps dialog 3 for dialog 2.
 */
final class Audio623104TrackInfoListener implements TrackInfoListener {

    final Audio623104 this$0;
    final AudioItem val$item;

    Audio623104TrackInfoListener(Audio623104 audio623104, AudioItem audiomanageritem)
    {
        this$0 = audio623104;
        val$item = audiomanageritem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from val$item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        // Here the reset runs after the refresh and after the flag is set. The Runnable variant
        // resets before filling the fields.
        this$0.resetTrackInfoViews();
        this$0.showDialog(2);
    }
}
