package com.mivorio.dev609878.app582424;

final class Audio623132TrackInfoListener implements TrackInfoListener {

    final Audio623132 this$0;
    final AudioItem val$a;

    Audio623132TrackInfoListener(Audio623132 audio623132, AudioItem audioitem) {
        this$0 = audio623132;
        val$a = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$a.title;
        // Without track info, artist, album and year are blanked so that no values from an earlier
        // item remain.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}
