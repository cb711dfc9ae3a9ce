/*
 * Runnable that fills the owner's track info dialog from one AudioItem, blanking the artist,
 * album, year and stream fields, and then shows it.
 */
package com.mivorio.dev609878.app582424;

//  Shows the track info dialog with only the item's own title and description
final class ShowTrackInfoTask implements Runnable {
    final Audio623133 outer;
    final AudioItem item;

    ShowTrackInfoTask(Audio623133 o, AudioItem i) {
        outer = o;
        item = i;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoLoading();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // The dialog is refreshed only after all six fields are assigned, then flagged as showing
        // before showDialog(2) displays it.
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
