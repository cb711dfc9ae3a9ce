package com.mivorio.dev609878.app582424;

final class Audio623132ShowTrackInfoRunnable implements Runnable {

    final Audio623132 this$0;
    final AudioItem val$a;

    Audio623132ShowTrackInfoRunnable(Audio623132 audio623132, AudioItem audioitem) {
        this$0 = audio623132;
        val$a = audioitem;
    }

    @Override
	public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
