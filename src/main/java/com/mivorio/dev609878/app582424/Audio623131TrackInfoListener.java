/*
 * Runs when a track-info lookup for one item finishes, with a result that may be null. Title and
 * description always come from the item, and only artist, album and year come from the result. The
 * activity's infoTask and pendingItem are cleared along the way.
 */
package com.mivorio.dev609878.app582424;

/**
 * Fills the track-info fields for one item, then shows dialog 2.
 */
final class Audio623131TrackInfoListener implements TrackInfoListener
{
  final Audio623131 outer;
  final AudioItem item;
  
  Audio623131TrackInfoListener(Audio623131 audio623131, AudioItem audioItem)
  {
    outer = audio623131;item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.trackInfoTitle = item.title;
    // With no track info, artist, album and year are blanked so values from an earlier item do not
    // carry over.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Cleared on this path so an earlier item's value is not shown.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    
    // The scroll position restarts at 0 for each item shown.
    outer.trackInfoScrollY = 0;
    
    // Set before showDialog, so the flag is already true when the dialog appears.
    outer.showingTrackInfo = true;
    // pendingItem is cleared only after every field is filled, just before the dialog is
    // requested.
    outer.pendingItem = null;
    outer.showDialog(2);
  }
}
