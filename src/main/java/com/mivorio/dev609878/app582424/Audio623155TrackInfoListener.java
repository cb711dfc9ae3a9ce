/*
 * Receives a TrackInfo result for one item and copies it, with the item's title and description,
 * into the Audio623155 activity's info fields before swapping dialog 3 for dialog 2. It also
 * clears infoTask and pendingItem, which ends the request.
 */
package com.mivorio.dev609878.app582424;

final class Audio623155TrackInfoListener implements TrackInfoListener {
    final Audio623155 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // infoTask is cleared straight after dialog 3 goes, so the lookup counts as finished
        // before any field changes.
        activity.infoTask = null;
        activity.infoTitle = item.title;
        // A null trackinfo blanks artist, album and year instead of keeping an earlier item's
        // values.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Shoutcast info is cleared on every call, so a value from an earlier stream is never
        // shown here.
        activity.infoShoutcast = "";
        // The description always comes from the item, never from trackinfo.
        activity.infoDescription = item.description;
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    Audio623155TrackInfoListener(Audio623155 audio623155, AudioItem audioitem)
    {
        activity = audio623155;
        item = audioitem;
    }
}
