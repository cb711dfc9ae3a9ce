package com.mivorio.dev609878.app582424;

final class Audio623155ShowTrackInfoRunnable
    implements Runnable
{
    final Audio623155 this$0;
    final AudioItem val$item;

    /**
     * Used when no track metadata is available. Only the title and description come from the item;
     * artist, album, year and shoutcast are cleared.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.infoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio623155ShowTrackInfoRunnable(Audio623155 audio623155, AudioItem audioitem)
    {
        this$0 = audio623155;
        val$item = audioitem;
    }
}
