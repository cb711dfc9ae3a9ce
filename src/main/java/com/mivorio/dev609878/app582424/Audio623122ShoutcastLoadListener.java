/*
 * Hands a loaded ShoutcastInfo for one AudioItem to the activity's showTrackInfo. For two error
 * codes it keeps the error text in lastHtml.
 */
package com.mivorio.dev609878.app582424;

final class Audio623122ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {

	final Audio623122 audio;
	final AudioItem item;
	
	Audio623122ShoutcastLoadListener(
			Audio623122 audio, AudioItem item){
		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo result) {
		audio.showTrackInfo(
				item, result);
	}

	@Override
	public final void onError(String error, int resultCode) {
		// Other codes leave lastHtml unchanged.
		if (resultCode == ShoutcastInfoTask.ERROR_BAD_PAGE
				|| resultCode == ShoutcastInfoTask.ERROR_HTTP) {
			audio.lastHtml = error;
		}
	}

}
