package com.mivorio.dev609878.app582424;

final class Audio623135ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;

    Audio623135ShowTrackInfoRunnable(Audio623135 audio623135, AudioItem audioitem) {
        this.this$0 = audio623135;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Used when no track info is available. It removes dialog 3, then shows dialog 2 with only
        // title and description.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.infoTitle = item.title;
        // These fields are cleared so values from an earlier track do not appear.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        this$0.infoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio623135 this$0;
}
