/*
 * Shows track info for an AudioItem that has no extra metadata: it closes dialog 3, restarts the
 * hide timer, takes the title and description from the item, blanks the other fields and opens
 * dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio623146 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio623146 a, AudioItem i) {
		outer = a;
		item = i;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfo();
		outer.startHideTrackInfoTimerThread();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showContextMenuTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
