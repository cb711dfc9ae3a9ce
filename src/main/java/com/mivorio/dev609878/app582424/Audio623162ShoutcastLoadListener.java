/*
 * Passes a loaded ShoutcastInfo and its AudioItem to Audio623162.access$3100, and keeps the
 * message of some failures on the owner.
 */
package com.mivorio.dev609878.app582424;

final class Audio623162ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623162 audio;
    final AudioItem item;

    Audio623162ShoutcastLoadListener(Audio623162 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        Audio623162.access$3100(audio, item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only -3 and -1 store the message; other codes leave streamErrorMessage as it was.
        if ((code == -3) || (code == -1)) {
            audio.streamErrorMessage = message;
        }
    }
}
