/*
 * Shows dialog 2 for one item that has no loaded tags. access$4900 and access$5100 run just after
 * dialog 3 is removed, before any field is written, and access$4700 runs after the fields are set.
 */
package com.mivorio.dev609878.app582424;

final class Audio623139ShowTrackInfoRunnable implements Runnable
{
  final AudioItem item;
  final Audio623139 audio;

  Audio623139ShowTrackInfoRunnable(Audio623139 paramAudio623139, AudioItem paramAudioItem)
  {
    this.audio = paramAudio623139;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio623139.access$4900(this.audio);
    Audio623139.access$5100(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Same display as the track-info callback, but every tag field is blank and only the item's
    // title and description are shown.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio623139.access$4700(this.audio);
    // showingTrackInfo is set right before showDialog(2).
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
