package com.mivorio.dev609878.app582424;

/**
 * Shows dialog 2 with only the item's title and description. Every other track info field is
 * blank.
 */
final class Audio623104ShowTrackInfoRunnable implements Runnable {

    final Audio623104 this$0;
    final AudioItem val$item;

    Audio623104ShowTrackInfoRunnable(Audio623104 audio623104, AudioItem audiomanageritem)
    {
        this$0 = audio623104;
        val$item = audiomanageritem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.prepareTrackInfo();
        // Runs before the fields are assigned, and the refresh below then applies them.
        this$0.resetTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
