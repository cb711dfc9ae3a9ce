/*
 * Closes dialog 3 on an Audio623156 owner and shows a long toast when track info can't be fetched.
 * infoTask, pendingTrackItem and the track info fields stay as they were.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623156TrackInfoErrorRunnable implements Runnable
{
	private final Audio623156 owner;
	
	Audio623156TrackInfoErrorRunnable(Audio623156 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast, so it does not stay open after the failure.
		owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
