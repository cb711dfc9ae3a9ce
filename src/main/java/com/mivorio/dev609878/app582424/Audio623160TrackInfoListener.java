/*
 * Copies a TrackInfo result for one item into an Audio623160 owner. Artist, album and genre come
 * from info, and url and description come from the item.
 */
package com.mivorio.dev609878.app582424;

final class Audio623160TrackInfoListener implements TrackInfoListener {
	final Audio623160 owner;
	final AudioItem item;
	
	
	Audio623160TrackInfoListener(final Audio623160 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields change, and dialog 2 is shown only after
		// saveTrackInfo.
		this.owner.removeDialog(3);
		// getVectorTickerStrings runs before any field is written.
		this.owner.getVectorTickerStrings();
		this.owner.url = item.url;
		
		if (info != null) {
			this.owner.artist = info.artist;
			this.owner.album = info.album;
			this.owner.genre = info.genre;
		}
		else {
			this.owner.artist = "";
			this.owner.album = "";
			this.owner.genre = "";
		}
		
		// The image URL is always cleared, even when info is present.
		this.owner.imageUrl = "";
		this.owner.description = item.description;            
		
		this.owner.saveTrackInfo();
		this.owner.infoLoaded = true;
		// loadImage runs after imageUrl is cleared and infoLoaded is set, just before dialog 2 is
		// shown.
		this.owner.loadImage();
		this.owner.showDialog(2);
	}

}
