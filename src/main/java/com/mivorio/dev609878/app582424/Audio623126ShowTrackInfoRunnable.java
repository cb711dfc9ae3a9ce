/*
 * Runnable that closes dialog 3, runs access$4900 and access$5100 on the owner, and fills the info
 * fields from the item with no track data. It then opens dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class Audio623126ShowTrackInfoRunnable
	implements Runnable
{
	final Audio623126 owner;
	final AudioItem item;

	Audio623126ShowTrackInfoRunnable(Audio623126 owner, AudioItem itemToShow)
	{
		this.owner = owner;
		item = itemToShow;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio623126.access$4900(owner);
		Audio623126.access$5100(owner);

		// Used when no track info is fetched: only the name and description are filled in, and the
		// rest are blanked before the dialog is shown.
		owner.infoName = item.name;
		owner.infoArtist = "";
		owner.infoTitle = "";
		owner.infoAlbum = "";
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		// This runs only after all six fields are written. trackInfoDialogShown is set after it.
		Audio623126.access$4700(owner);
		owner.trackInfoDialogShown = true;
		owner.showDialog(2);
	}
}
