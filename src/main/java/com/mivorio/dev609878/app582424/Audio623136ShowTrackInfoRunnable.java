/*
 * Runs with one item when dialog 2 should show that item without tag data. After dialog 3 is
 * removed, access$4900 and access$5100 run before any field is written, and access$4700 runs after
 * the fields are set.
 */
package com.mivorio.dev609878.app582424;

final class Audio623136ShowTrackInfoRunnable implements Runnable {
    final Audio623136 outer;
    final AudioItem item;

    Audio623136ShowTrackInfoRunnable(Audio623136 outercls, AudioItem audioitem) {
        outer = outercls;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This fallback shows dialog 2 with only the item's title and description, and clears
        // every other info field.
        outer.removeDialog(3);
        Audio623136.access$4900(outer);
        Audio623136.access$5100(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio623136.access$4700(outer);
        // showingTrackInfo is set just before showDialog(2).
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
