/*
 * Fallback that shows dialog 2 for one item. Besides removing dialog 3, it clears the activity's
 * pendingTask and pendingItem and resets infoScrollY to 0 before setting showingTrackInfo.
 */
package com.mivorio.dev609878.app582424;

final class Audio623135ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;

    Audio623135ShowTrackInfoRunnable(Audio623135 audio623135, AudioItem audioitem) {
        this.activity = audio623135;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Used when no track info is available. It removes dialog 3, then shows dialog 2 with only
        // title and description.
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.infoTitle = item.title;
        // These fields are cleared so values from an earlier track do not appear.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.infoScrollY = 0;
        // showingTrackInfo becomes true only after every info field holds the new item's values.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    /**
     * Assigned in the constructor, even though it is declared after run.
     */
    final Audio623135 activity;
}
