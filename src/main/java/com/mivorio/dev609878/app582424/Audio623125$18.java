package com.mivorio.dev609878.app582424;

final class Audio623125$18 implements Runnable {
  final Audio623125 audio;
  final AudioItem item;
  
  Audio623125$18(Audio623125 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  /** {@inheritDoc} */
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.stop0();
    audio.updateViews();
    audio.currentTitle = item.title;
    audio.currentArtist = "";
    audio.currentAlbum = "";
    audio.currentGenre = "";
    audio.currentDescription = "";
    audio.currentUrl = item.url;
    audio.reloadListView();
    audio.preparing = true;
    audio.showDialog(2);
  }
}
