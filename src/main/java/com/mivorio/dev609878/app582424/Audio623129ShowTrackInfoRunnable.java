/*
 * Runnable that closes dialog 3, runs access$4900 and access$5100, and fills the info fields for
 * one AudioItem with no track data. It then opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623129ShowTrackInfoRunnable implements Runnable {
    final Audio623129 audio;
    final AudioItem item;

    Audio623129ShowTrackInfoRunnable(final Audio623129 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio623129.access$4900(this.audio);
        Audio623129.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        // No track info is available on this path, so only the title and url are filled and the
        // rest are cleared.
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        // This is called only after every info field is assigned. showTrackInfo is set after it,
        // just before dialog 2 is requested.
        Audio623129.access$4700(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }
}
