/*
 * Shows dialog 2 for one item on an Audio623162 activity without a lookup result, after dialog 3
 * is removed.
 */
package com.mivorio.dev609878.app582424;

final class Audio623162ShowTrackInfoRunnable implements Runnable {
    final Audio623162 audio;
    final AudioItem item;

    Audio623162ShowTrackInfoRunnable(Audio623162 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the same info dialog as the track-info callback, with only the item's title and
     * description filled in.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // access$4900 and access$5100 both run before any info field is written. The listener, by
        // contrast, calls access$5100 only after trackInfoReady is set.
        Audio623162.access$4900(audio);
        Audio623162.access$5100(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        // access$4700 runs once every field is set and before trackInfoReady.
        Audio623162.access$4700(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
