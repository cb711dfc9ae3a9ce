/*
 * Turns one item's TrackInfo result into dialog 2 on Audio623116. infoTask is cleared right after
 * dialog 3 goes, and the trackInfo fields are filled. The scroll is reset to 0, and pendingItem is
 * cleared last, just before the dialog opens.
 */
package com.mivorio.dev609878.app582424;

final class Audio623116TrackInfoListener implements TrackInfoListener {
    final Audio623116 audio;
    final AudioItem item;

    Audio623116TrackInfoListener(Audio623116 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // This is cleared before any field is written. pendingItem, on the other hand, waits until
        // the end here, while the Runnable fallback clears both together up front.
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            // These are copied as given, so a tag that is null in the result stays null.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared here, whether or not track info was found.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when dialog 2 is built.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
