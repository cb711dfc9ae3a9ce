/*
 * Bound to one item and its activity. A loaded ShoutcastInfo is handed, together with that item,
 * to Audio623134.access$3100, while messages go to streamErrorMessage. A later message at level -3
 * or -1 replaces any stored earlier one.
 */
package com.mivorio.dev609878.app582424;

/**
 * Passes loaded stream info for item on to audio, and keeps some stream messages.
 */
final class Audio623134ShoutcastLoadListener implements ShoutcastInfoLoader.LoadListener {
    final AudioItem item;
    final Audio623134 audio;
    Audio623134ShoutcastLoadListener(Audio623134 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        Audio623134.access$3100(audio, item, shoutcastInfo);
    }

    @Override
    public final void onMessage(String message, int level) {
        // Only levels -3 and -1 are stored; other levels are ignored.
        if (level == -3 || level == -1)
            audio.streamErrorMessage = message;
    }
}
