package com.mivorio.dev609878.app582424;

final class Audio623116ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623116 audio;
    final AudioItem item;

    Audio623116ShoutcastLoadListener(Audio623116 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcast) {
        audio.showTrackInfo(this.item, shoutcast);
    }

    /**
     * Only statuses -3 and -1 record the text in lastBadHtml. Any other status is ignored.
     */
    @Override
    public final void onError(String text, int errorCode) {
        if (errorCode == -3) this.audio.lastBadHtml = text;
        else if (errorCode == -1) this.audio.lastBadHtml = text;
    }
}
