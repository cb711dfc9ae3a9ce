/*
 * Shows dialog 2 for an item that has no loaded tag data, after clearing the activity's infoTask
 * and pendingItem.
 */
package com.mivorio.dev609878.app582424;

/**
 * Shows the item with only its title and description. Every field is assigned before showDialog,
 * so the dialog never reads values left from an earlier item.
 */
final class Audio623131ShowTrackInfoRunnable
  implements Runnable
{
  final Audio623131 outer;
  final AudioItem item;
  
  Audio623131ShowTrackInfoRunnable(Audio623131 audio623131, AudioItem audioItem)
  {
    outer = audio623131;item = audioItem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // infoTask and pendingItem are cleared before any field is written, as on the listener's path.
    outer.infoTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // trackInfoScrollY goes back to 0, so no scroll position from an earlier item is kept.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
