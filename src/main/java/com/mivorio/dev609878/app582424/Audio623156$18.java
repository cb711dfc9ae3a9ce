package com.mivorio.dev609878.app582424;

final class Audio623156$18 implements Runnable
{
	private final Audio623156 owner;
	private final AudioItem item;
	
	Audio623156$18(Audio623156 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as the null-info path in Audio623156$17. All fields are set before
		// updateTrackInfoViews and showDialog(2) read them.
		owner.removeDialog(3);
		owner.removeReadingHttpDialog();
		owner.dismissScanSleepAlarmDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
