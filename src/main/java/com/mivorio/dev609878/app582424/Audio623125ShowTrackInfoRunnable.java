/*
 * Runnable that closes dialog 3, clears trackInfoTask and pendingTrackInfoItem, and opens dialog 2
 * for one AudioItem with only its title and description set.
 */
package com.mivorio.dev609878.app582424;

final class Audio623125ShowTrackInfoRunnable implements Runnable {
  final Audio623125 audio;
  final AudioItem item;
  
  Audio623125ShowTrackInfoRunnable(Audio623125 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  /** {@inheritDoc} */
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingTrackInfoItem = null;
    audio.trackInfoTitle = item.title;
    // Artist, album, year and the Shoutcast field are blanked, since this path has no track data
    // to fill them.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
