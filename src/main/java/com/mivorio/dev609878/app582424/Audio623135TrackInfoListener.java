package com.mivorio.dev609878.app582424;

final class Audio623135TrackInfoListener implements TrackInfoListener {

    final AudioItem item;

    Audio623135TrackInfoListener(Audio623135 audio623135, AudioItem audioitem) {
        this.this$0 = audio623135;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.infoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings, so the previous
        // track's values never remain.
        if(trackinfo != null)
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
        // The shoutcast field is always cleared for a track.
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        this$0.infoScrollY = 0;
        // The flag is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    final Audio623135 this$0;
}
