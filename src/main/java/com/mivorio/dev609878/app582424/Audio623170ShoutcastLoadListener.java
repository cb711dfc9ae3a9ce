/*
 * Callback for a stream info load on one item: success calls outer.showTrackInfo with the item and
 * the info. Of the errors, only ERROR_BAD_PAGE and ERROR_HTTP keep their message in
 * outer.lastBadHtml; any other code leaves it unchanged.
 */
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
        if(errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
            outer.lastBadHtml = message;
        }
    }
}
