/*
 * Passes Shoutcast info results for one item to Audio623113 and keeps only selected error
 * messages.
 */
package com.mivorio.dev609878.app582424;

final class AudioItemLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623113 audio;
    final AudioItem item;

    AudioItemLoadListener(Audio623113 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcast) {
        this.audio.onShoutcastInfoLoaded(this.item, shoutcast);
    }

    @Override
    public final void onError(String errorMessage, int id) {
        // Only ids -3 and -1 store the message. Any other error id is ignored.
        if (id == -3 || id == -1) {
            this.audio.streamErrorMessage = errorMessage;
        }
    }
}
