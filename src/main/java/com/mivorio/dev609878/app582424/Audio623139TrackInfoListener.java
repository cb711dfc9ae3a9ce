/*
 * Handles the result of a track-info lookup for one item, which may be null. access$4900 runs
 * right after dialog 3 is removed, access$4700 once every field is set, and access$5100 only after
 * showingTrackInfo is true. The no-info runnable calls access$5100 before the fields are written
 * instead.
 */
package com.mivorio.dev609878.app582424;

final class Audio623139TrackInfoListener
  implements TrackInfoListener
{
  final AudioItem item;
  final Audio623139 audio;

  Audio623139TrackInfoListener(Audio623139 paramAudio623139, AudioItem paramAudioItem)
  {
    this.audio = paramAudio623139;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    Audio623139.access$4900(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // With no track info the fields are blanked so values from an earlier track do not remain.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always blank on this path. Title and description always come from the item.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // access$4700 runs after every trackInfo field holds its new value, so none are left from the
    // earlier item.
    Audio623139.access$4700(this.audio);
    // The flag is set before showDialog(2).
    this.audio.showingTrackInfo = true;
    Audio623139.access$5100(this.audio);
    this.audio.showDialog(2);
  }
}
