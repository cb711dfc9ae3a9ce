/*
 * Relays a stream info load for Audio623144. On success it calls the static
 * Audio623144.access$3100 with the activity, the bound item and the result. On error it may store
 * the text in lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

/**
 * Bound to one item, so a loaded result is passed back together with the item it was requested
 * for.
 */
final class Audio623144ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623144 audio;
    final AudioItem item;

    Audio623144ShoutcastLoadListener(Audio623144 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html. Other error codes are dropped.
        if (code == -3 || code == -1) {
            // A later matching error overwrites this value, and nothing in this listener clears
            // it.
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(ShoutcastInfo cast) {
        Audio623144.access$3100(audio, item, cast);
    }
}
