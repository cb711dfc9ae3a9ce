package com.mivorio.dev609878.app582424;

// Listener for stream info results
final class Audio623168LoadListener implements ShoutcastInfoTask.LoadListener
{
    final Audio623168 audio;
    final AudioItem item;
    
    Audio623168LoadListener(Audio623168 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo results)
    {
        audio.showTrackInfo(item, results);
    }
    
    /**
     * Only ERROR_BAD_PAGE and ERROR_HTTP store their message. Other codes leave lastBadHtml as it was.
     */
    @Override
    public final void onError(String msg, int code)
    {
        if (code == ShoutcastInfoTask.ERROR_BAD_PAGE || code == ShoutcastInfoTask.ERROR_HTTP)
        {
            // Keep only selected error messages
            audio.lastBadHtml = msg;
        }
    }
}
