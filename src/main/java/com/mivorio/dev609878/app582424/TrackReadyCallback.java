/*
 * Fills the Audio623130 track fields from an item plus optional TrackInfo, then refreshes the
 * views, sets infoReady, resets the player and shows dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class TrackReadyCallback implements TrackInfoListener
    {
    final Audio623130 audio;
    final AudioItem item;

    TrackReadyCallback(Audio623130 audio, AudioItem item)
    {
    this.audio = audio;
    this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
    audio.removeDialog(3);
    Audio623130.clearTrackViews(audio);

    audio.title = item.title;
    // A null info blanks artist, album and genre instead of failing.
    if (info != null)
    {
    audio.artist = info.artist;
    audio.album = info.album;
    audio.genre = info.genre;
    }
    else
    {
    audio.artist = "";
    audio.album = "";
    audio.genre = "";
    }
    audio.lyrics = "";
    audio.description = item.description;
    Audio623130.refreshTrackViews(audio);

    audio.infoReady = true;
    Audio623130.resetPlayer(audio);
    audio.showDialog(2);
    }
    }
