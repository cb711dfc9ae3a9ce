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
		// Only error codes -3 and -1 keep the response body; other errors are ignored.
		if(errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = text;
		}
    } 
}
