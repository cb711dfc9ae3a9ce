package com.mivorio.dev609878.app582424;

/**
 * Runs when track info arrives for an item. It stops current playback, fills the now-playing
 * fields and starts the preparing state.
 */
final class Audio623125$17 implements TrackInfoListener {
  final Audio623125 audio;
  final AudioItem item;
  
  Audio623125$17(Audio623125 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.stop0();
    
    audio.currentTitle = item.title;
    
    // A null trackInfo blanks artist, album and genre instead of keeping the previous track's
    // values.
    if (trackInfo != null) {
      audio.currentArtist = trackInfo.artist;
      audio.currentAlbum = trackInfo.album;
      audio.currentGenre = trackInfo.genre;
    }
    else {
      audio.currentArtist = "";
      audio.currentAlbum = "";
      audio.currentGenre = "";
    }
    audio.currentDescription = "";
    
    audio.currentUrl = item.url;
    audio.reloadListView();
    // preparing is set before updateViews so that the views show the preparing state.
    audio.preparing = true;
    audio.updateViews();
    audio.showDialog(2);
  }
}
