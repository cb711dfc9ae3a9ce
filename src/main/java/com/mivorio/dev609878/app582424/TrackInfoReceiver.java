/*
 * Receives track info for one audio item, closes dialog 3, ends the pending request, fills the
 * activity's info fields and shows dialog 2.
 */
package com.mivorio.dev609878.app582424;

final class TrackInfoReceiver
	implements TrackInfoListener
{
	final Audio623148 outer;
	final AudioItem item;

	TrackInfoReceiver( Audio623148 activity , AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.infoItemTitle = item.title;
		// A null result sets track title, artist and album to empty strings, so values from an
		// earlier item are overwritten.
		if (trackInfo != null)
		{
			outer.infoTrackTitle = trackInfo.title;
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
		}
		else
		{
			outer.infoTrackTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoItemDescription = item.description;
		outer.updateInfoDialogText();
		outer.infoDialogPrepared = true;
		outer.resetInfoDialogState();
		outer.showDialog(2);
	}
}
