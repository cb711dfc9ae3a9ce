/*
 * Holds the activity and one item. On load, the ShoutcastInfo and that item go to showTrackInfo;
 * on ERROR_BAD_PAGE or ERROR_HTTP, the error text replaces lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

/**
 * Passes loaded stream info on to the activity.
 */
final class Audio623137ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623137 audio;
    final AudioItem audioItem;
    
    Audio623137ShoutcastLoadListener(Audio623137 audio, AudioItem audioItem) {
    	this.audio = audio;
    	this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo info) {
		audio.showTrackInfo(audioItem, info);
    } 
    
    @Override
	public final void onError(String text, int errorCode) {
		// Other codes are ignored.
		if(errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP) {
			audio.lastBadHtml = text;
		}
    } 
}
