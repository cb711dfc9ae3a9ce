package com.mivorio.dev609878.app582424;

final class AudioItemTrackCallbacks implements ShoutcastInfoTask.LoadListener {
    final Audio623142 audio;
    final AudioItem item;

    AudioItemTrackCallbacks(Audio623142 anonClass, AudioItem audioItem)
    {
        super();
        this.audio = anonClass;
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
        // Only error codes -3 and -1 record the text in lastBadHtml. Every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = text;
        }
    }
}
