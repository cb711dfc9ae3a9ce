/*
 * Failure path for a track-info lookup. It closes dialog 3 and shows a toast; no info field or
 * dialog flag changes.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

final class Audio623126TrackInfoErrorRunnable
	implements Runnable
{
	final Audio623126 owner;

	Audio623126TrackInfoErrorRunnable(Audio623126 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
