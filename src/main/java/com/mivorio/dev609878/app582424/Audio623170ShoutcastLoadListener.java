package com.mivorio.dev609878.app582424;

final class Audio623170ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623170 outer;
    final AudioItem item;


    Audio623170ShoutcastLoadListener(Audio623170 audio623170, AudioItem audioitem) {
        outer = audio623170;
        
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped
        // without any effect.
        if(errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = message;
        }
    }
}
