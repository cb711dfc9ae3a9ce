package com.mivorio.dev609878.app582424;

final class Audio623116$18 implements Runnable {
    final Audio623116 audio;
    final AudioItem item;

    Audio623116$18(Audio623116 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    /**
     * Shows dialog 2 using only the item's title and description. Every other track field is
     * blanked so stale values are not displayed.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio623116.access$4900(audio);
        Audio623116.access$5100(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio623116.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
