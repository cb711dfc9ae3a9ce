/*
 * TrackInfoListener that, once track info arrives for an AudioItem, closes dialog 3, clears the
 * running task and fills the Audio623142 track info fields, then shows dialog 2. Title and
 * description come from the item, and artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev609878.app582424;

final class AudioItemTrackInfoCallback implements TrackInfoListener {

    final Audio623142 audio;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audio623142 audio623142, AudioItem audioItem) {
        super();
        audio = audio623142;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = item.title;
        // A null result gives empty strings rather than nulls, so the dialog always has text to
        // show.
        if (trackInfo != null) {
        	this.audio.trackInfoArtist = trackInfo.artist;
        	this.audio.trackInfoAlbum = trackInfo.album;
        	this.audio.trackInfoYear = trackInfo.year;
        } else {
        	this.audio.trackInfoArtist = "";
        	this.audio.trackInfoAlbum = "";
        	this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.selectedItem = null;
        // Called after every field is set, so the dialog reads the new values.
        this.audio.showDialog(2);
    }
}
