package com.mivorio.dev609878.app582424;

final class Audio623165ShowTrackInfoRunnable
  implements Runnable
{
  final Audio623165 this$0;
  final AudioItem val$itemToUpdate;

  Audio623165ShowTrackInfoRunnable(Audio623165 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$itemToUpdate = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.prepareTrackInfo();
    this.this$0.resetTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$itemToUpdate.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$itemToUpdate.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
