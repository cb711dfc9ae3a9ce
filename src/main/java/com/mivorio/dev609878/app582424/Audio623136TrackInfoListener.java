/*
 * Receives the result of a track-info lookup for one item, which may be null, and shows it in
 * dialog 2. infoTitle and infoDescription always come from the item, and infoShoutcast is always
 * blank.
 */
package com.mivorio.dev609878.app582424;

final class Audio623136TrackInfoListener implements TrackInfoListener {
    final Audio623136 outer;
    final AudioItem item;

    Audio623136TrackInfoListener(Audio623136 outercls, AudioItem audioitem) {
        outer = outercls;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // This replaces any showing dialog 3 with dialog 2. If no track info was found, the
        // artist, album and year are blanked instead of keeping the previous values.
        outer.removeDialog(3);
        Audio623136.access$4900(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // access$4700 runs once the fields are set, and access$5100 runs only after
        // showingTrackInfo is true. The fallback runnable calls access$5100 before any field is
        // written.
        Audio623136.access$4700(outer);
        outer.showingTrackInfo = true;
        Audio623136.access$5100(outer);
        outer.showDialog(2);
        return;
    }
}
