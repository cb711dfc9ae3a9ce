/*
 * ShoutcastInfoTask listener tied to one AudioItem: loaded metadata is passed with the item to
 * Audio623142.showTrackInfo, while bad-page and HTTP errors keep the returned text in lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

final class AudioItemTrackCallbacks implements ShoutcastInfoTask.LoadListener {
    final Audio623142 audio;
    final AudioItem item;

    AudioItemTrackCallbacks(Audio623142 audio623142, AudioItem audioItem)
    {
        super();
        this.audio = audio623142;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackMetadata)
    {
        audio.showTrackInfo(item, trackMetadata);
    }
    
    @Override
    public final void onError(String text, int errorCode)
    {
        // Any other error code is ignored.
        if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
            audio.lastBadHtml = text;
        }
    }
}
