/*
 * Handles loaded track info for one AudioItem. It closes dialog 3, resets and refills the
 * activity's track info fields, runs two activity helpers and then opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623169TrackInfoListener implements TrackInfoListener {
    final Audio623169 activity;
    final AudioItem item;

    Audio623169TrackInfoListener(Audio623169 audio623169, AudioItem audioItem) {
        activity = audio623169;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Fields are filled before showDialog(2) so the dialog shows this item. Title and
        // description always come from the item, not from trackInfo.
        activity.removeDialog(3);
        Audio623169.access$4900(activity);
        activity.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and genre to empty strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoGenre = trackInfo.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // The comment is cleared on both paths.
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio623169.access$4700(activity);
        // Set before access$5100 and showDialog(2), so both run with trackInfoUpdated already
        // true.
        activity.trackInfoUpdated = true;
        Audio623169.access$5100(activity);
        activity.showDialog(2);
    }
}
