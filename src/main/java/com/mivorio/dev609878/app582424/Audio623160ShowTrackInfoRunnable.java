package com.mivorio.dev609878.app582424;

/**
 * Shows dialog 2 for one item on an Audio623160 owner without track info. The info fields are
 * blanked, the item's url and description are copied, saveTrackInfo runs, and infoLoaded is set.
 */
final class Audio623160ShowTrackInfoRunnable implements Runnable {
	final Audio623160 owner;
	final AudioItem item;
	
	Audio623160ShowTrackInfoRunnable(final Audio623160 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run() {
		// This sets the same fields as the track info listener with no info. Here, though,
		// loadImage runs before url and imageUrl are reset.
		this.owner.removeDialog(3);
		this.owner.getVectorTickerStrings();
		this.owner.loadImage();
		this.owner.url = this.item.url;
        this.owner.artist = "";
        this.owner.album = "";
        this.owner.genre = "";
        this.owner.imageUrl = "";
        this.owner.description = this.item.description;            
        // saveTrackInfo runs after every field has its new value, and before infoLoaded is set and
        // showDialog(2) is called.
        this.owner.saveTrackInfo();
        this.owner.infoLoaded = true;
        this.owner.showDialog(2);
	}

}
