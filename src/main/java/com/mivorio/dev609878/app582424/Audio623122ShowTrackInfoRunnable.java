/*
 * Runnable that closes dialog 3, clears trackInfoTask and pendingItem, and opens dialog 2 for one
 * AudioItem using only its title and description.
 */
package com.mivorio.dev609878.app582424;

final class Audio623122ShowTrackInfoRunnable implements Runnable {

	final Audio623122 audio;
	final AudioItem item;
	
	Audio623122ShowTrackInfoRunnable(Audio623122 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		// Used when no track info is available. The dialog fields are reset so that values from an
		// earlier track don't appear.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		
		// Show the player with the selected item's own details only
		audio.pendingItem = null;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackYear = "";
		audio.trackAlbum = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// trackInfoScrollY is zeroed for each item, so an earlier item's value does not carry
		// over.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
