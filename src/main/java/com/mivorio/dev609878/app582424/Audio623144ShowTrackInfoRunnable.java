/*
 * Opens dialog 2 for an Audio623144 item that has no looked-up track details. It first removes
 * dialog 3 and runs the activity's static access$4900 and access$5100, then fills title and
 * description from the item.
 */
package com.mivorio.dev609878.app582424;

final class Audio623144ShowTrackInfoRunnable implements Runnable {
    final Audio623144 audio;
    final AudioItem item;

    Audio623144ShowTrackInfoRunnable(Audio623144 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio623144.access$4900(audio);
        Audio623144.access$5100(audio);
        audio.trackInfoTitle = item.title;
        // These are blanked so values from an earlier item do not show in dialog 2.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // access$4700 runs after every field is assigned and before showingTrackInfo is set.
        Audio623144.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
