/*
 * Shows dialog 2 for one item that has no loaded tags, calling stopTrackInfoTask and then
 * releaseTrackInfoTask right after dialog 3 is removed.
 */
package com.mivorio.dev609878.app582424;

final class Audio623141ShowTrackInfoRunnable implements Runnable {
    final Audio623141 audio;
    final AudioItem item;

    Audio623141ShowTrackInfoRunnable( Audio623141  audio1, AudioItem audioItem1) {
        audio = audio1;
        item = audioItem1;
    }

    @Override
    public final void run() {
        // This produces the same result as a null track info, except that the task is released
        // before the fields and dialog are updated.
        audio.removeDialog(3);
        audio.stopTrackInfoTask();
        audio.releaseTrackInfoTask();
        audio.infoItemTitle = item.title;
        // One chained assignment sets infoAlbum, infoArtist, infoTitle and infoComment to the same
        // empty string.
        audio.infoComment = (audio.infoTitle = (audio.infoArtist = (audio.infoAlbum = "")));
        audio.infoItemPath = item.path;
        audio.updateTrackInfoDialog();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
