package com.mivorio.dev609878.app582424;

final class Audio623165TrackInfoListener implements TrackInfoListener
{
  final Audio623165 this$0;
  final AudioItem val$itemToUpdate;

  Audio623165TrackInfoListener(Audio623165 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$itemToUpdate = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.prepareTrackInfo();
    this.this$0.trackInfoTitle = this.val$itemToUpdate.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$itemToUpdate.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.resetTrackInfoViews();
    this.this$0.showDialog(2);
  }
}
