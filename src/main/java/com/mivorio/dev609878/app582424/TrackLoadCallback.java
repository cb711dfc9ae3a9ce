/*
 * Passes Shoutcast info, together with the item, to Audio623130.applyShoutcastInfo, and on error
 * stores the message on the screen only for error types -3 and -1.
 */
package com.mivorio.dev609878.app582424;

final class TrackLoadCallback implements ShoutcastInfoLoader.LoadListener
    {
    final Audio623130 audio;
    final AudioItem item;

    TrackLoadCallback(Audio623130 audio, AudioItem item)
    {
    this.audio = audio;
    this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
    Audio623130.applyShoutcastInfo(audio, item, info);
    }

    @Override
    public final void onError(String errorMessage, int errorType)
    {
    // Any other error type leaves errorMessage unchanged.
    if (errorType == -3 ||
    errorType == -1) {
    audio.errorMessage = errorMessage;
    }
    }
    }
