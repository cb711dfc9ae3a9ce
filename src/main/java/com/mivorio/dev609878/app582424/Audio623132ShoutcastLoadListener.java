package com.mivorio.dev609878.app582424;

final class Audio623132ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {

    final Audio623132 this$0;
    final AudioItem val$a;

    Audio623132ShoutcastLoadListener(Audio623132 audio623132, AudioItem audioitem) {
        this$0 = audio623132;
        val$a = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$a, shoutcastinfo);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the response in lastBadHtml. Other errors are dropped.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = response;
        }
    }
}
