/*
 * Applies an item's own title and description to the Audio623130 screen and blanks artist, album,
 * genre and lyrics. It dismisses dialog 3, resets the player before refreshing the views, then
 * sets infoReady and shows dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class TrackApplyRunnable implements Runnable
    {
    final Audio623130 audio;
    final AudioItem item;

    TrackApplyRunnable(Audio623130 audio, AudioItem item)
    {
    this.audio = audio;
    this.item = item;
    }

    @Override
    public final void run()
    {
    audio.removeDialog(3);
    Audio623130.clearTrackViews(audio);
    Audio623130.resetPlayer(audio);

    audio.title = item.title;
    audio.artist = "";
    audio.album = "";
    audio.genre = "";
    audio.lyrics = "";
    audio.description = item.description;
    Audio623130.refreshTrackViews(audio);

    audio.infoReady = true;
    audio.showDialog(2);
    }
    }
