package com.mivorio.dev609878.app582424;

final class Audio623122$18 implements Runnable {

	final Audio623122 audio;
	final AudioItem item;
	
	Audio623122$18(Audio623122 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		// Used when no track info is available. The dialog fields are reset so that values from an
		// earlier track don't appear.
		audio.removeDialog(3);
		Audio623122.access$4900(audio);
		
		// Show the player with the selected item's own details only
		Audio623122.access$5100(audio);
		audio.dialogTitle = item.title;
		audio.dialogArtist = "";
		audio.dialogTrackTitle = "";
		audio.dialogAlbum = "";
		audio.dialogComment = "";
		audio.dialogDescription = item.description;
		Audio623122.access$4700(audio);
		audio.showingPlayer = true;
		audio.showDialog(2);
	}

}
