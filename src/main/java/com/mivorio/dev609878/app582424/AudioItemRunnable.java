/*
 * Shows track info for one item from its title and path alone, with the metadata fields blank,
 * then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev609878.app582424;

final class AudioItemRunnable implements Runnable {
    final Audio623113 audio;
    final AudioItem item;

    AudioItemRunnable(Audio623113 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // The view is refreshed right after the reset, before the title and path below are set, so
        // the new values are not pushed to it here.
        this.audio.updateTrackInfoView();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        this.audio.formatTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
