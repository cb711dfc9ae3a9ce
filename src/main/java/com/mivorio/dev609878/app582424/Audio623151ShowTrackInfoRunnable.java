/*
 * Fallback that opens dialog 2 on Audio623151 for an item whose track info could not be looked up.
 */
package com.mivorio.dev609878.app582424;

final class Audio623151ShowTrackInfoRunnable
  implements Runnable
{
  final Audio623151 owner;
  final AudioItem item;

  Audio623151ShowTrackInfoRunnable(Audio623151 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Like the track info listener, but with artist, album, year and Shoutcast always empty.
    // pendingTrackInfoItem is cleared before the fields are filled.
    this.owner.removeDialog(3);
    // Clearing trackInfoLoader and pendingTrackInfoItem here means no request is still recorded
    // once the dialog opens.
    this.owner.trackInfoLoader = null;
    this.owner.pendingTrackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The scroll offset starts at 0 for each newly shown item.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
