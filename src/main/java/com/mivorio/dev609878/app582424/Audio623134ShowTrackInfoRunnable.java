/*
 * Shows dialog 2 for an item that has no tag data. Title and description come from the item, and
 * infoArtist, infoTitle, infoAlbum and infoComment are blanked. access$4900 and access$5100 both
 * run right after dialog 3 is removed, and access$4700 runs once the fields are set.
 */
package com.mivorio.dev609878.app582424;

/**
 * Like the track-info listener with no info, but access$5100 runs before the fields are set.
 */
final class Audio623134ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio623134 audio;

    Audio623134ShowTrackInfoRunnable(Audio623134 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio623134.access$4900(audio);
        Audio623134.access$5100(audio);
        audio.infoItemTitle = item.title;
        audio.infoArtist = "";
        audio.infoTitle = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio623134.access$4700(audio);
        // Set before showDialog(2), as in the track-info path.
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
