/*
 * Shows details for one AudioItem on the activity. It removes dialog 3, takes the title and
 * description from the item and blanks artist, album, genre and comment. It then sets
 * showingDetails and shows dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623115ShowDetailsRunnable implements Runnable {
    final Audio623115 activity;
    final AudioItem item;

    Audio623115ShowDetailsRunnable(Audio623115 audio623115, AudioItem audioitem) {
        activity = audio623115;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio623115.access$4900(activity);
        Audio623115.access$5100(activity);
        activity.detailTitle = item.title;
        // Cleared so that values from an earlier item do not remain in the details.
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailGenre = "";
        activity.detailComment = "";
        activity.detailDescription = item.description;
        Audio623115.access$4700(activity);
        activity.showingDetails = true;
        activity.showDialog(2);
    }
}
