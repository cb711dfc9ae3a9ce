/*
 * Removes dialog 3, ends the pending track-info request and blanks the track fields, keeping only
 * the item's title and description, then shows dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class ResetAndShowRunnable
	implements Runnable
{
	final Audio623148 outer;
	final AudioItem item;

	ResetAndShowRunnable( Audio623148 activity , AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.resetInfoDialogState();
		outer.infoItemTitle = item.title;
		outer.infoTrackTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoItemDescription = item.description;
		outer.updateInfoDialogText();
		outer.infoDialogPrepared = true;
		outer.showDialog(2);
	}
}
