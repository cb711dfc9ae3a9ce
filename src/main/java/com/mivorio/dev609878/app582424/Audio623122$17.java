package com.mivorio.dev609878.app582424;

final class Audio623122$17 implements TrackInfoListener {

	final Audio623122 audio;
	final AudioItem item;
	
	Audio623122$17(Audio623122 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dialog 3 is removed before dialog 2 is shown. All dialog fields are filled in before
		// showDialog.
		audio.removeDialog(3);
		
		Audio623122.access$4900(audio);					
		
		audio.dialogTitle = item.title;
		// A null trackInfo leaves the track fields blank instead of keeping values from an earlier
		// item.
		if(trackInfo != null){
			audio.dialogArtist = trackInfo.artist;
			audio.dialogTrackTitle = trackInfo.title;
			audio.dialogAlbum = trackInfo.album;
		} else {
			audio.dialogArtist = "";
			audio.dialogTrackTitle = "";
			audio.dialogAlbum = "";
		}

		audio.dialogComment = "";
		audio.dialogDescription = item.description;
		Audio623122.access$4700(audio);
		audio.showingPlayer = true;
		Audio623122.access$5100(audio);
		audio.showDialog(2);
	
	}

}
