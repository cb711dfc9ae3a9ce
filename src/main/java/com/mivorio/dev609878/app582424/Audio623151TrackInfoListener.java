/*
 * Listener bound to one item that writes a TrackInfo result into Audio623151's trackInfo fields
 * and shows dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623151TrackInfoListener
  implements TrackInfoListener
{
  final Audio623151 owner;
  final AudioItem item;

  Audio623151TrackInfoListener(Audio623151 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Swaps dialog 3 for dialog 2, filled from the item's title and description. Artist, album and
   * year come from trackInfo, or are empty when it is null. The Shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    // trackInfoLoader is cleared at the start, while pendingTrackInfoItem is cleared only at the
    // end, just before showDialog(2).
    this.owner.trackInfoLoader = null;
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Resetting trackInfoScrollY to 0 keeps an offset saved for an earlier item from applying to
    // this one.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrackInfoItem = null;
    this.owner.showDialog(2);
  }
}
