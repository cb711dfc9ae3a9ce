/*
 * Callback for a finished track-info lookup on one AudioItem. It clears trackInfoTask and
 * pendingItem, fills the track fields from the item and the optional TrackInfo, and opens dialog
 * 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623122TrackInfoListener implements TrackInfoListener {

	final Audio623122 audio;
	final AudioItem item;
	
	Audio623122TrackInfoListener(Audio623122 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dialog 3 is removed before dialog 2 is shown. All dialog fields are filled in before
		// showDialog.
		audio.removeDialog(3);
		
		// This is cleared at once, as in the runnable path, but pendingItem is cleared only near
		// the end, just before dialog 2.
		audio.trackInfoTask = null;					
		
		audio.trackTitle = item.title;
		// A null trackInfo leaves the track fields blank instead of keeping values from an earlier
		// item.
		if(trackInfo != null){
			audio.trackArtist = trackInfo.artist;
			audio.trackYear = trackInfo.year;
			audio.trackAlbum = trackInfo.album;
		} else {
			audio.trackArtist = "";
			audio.trackYear = "";
			audio.trackAlbum = "";
		}

		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// trackInfoScrollY is zeroed for every item, as in the runnable path.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	
	}

}
