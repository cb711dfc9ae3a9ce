/*
 * Used by Audio623148 when a track info request fails; the activity both owns dialog 3 and serves
 * as the toast's context, and no other state is touched.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * This runnable closes dialog 3 and reports the failure in a toast.
 */
final class Audio623148TrackInfoErrorRunnable
	implements Runnable
{
	final Audio623148 outer;

	Audio623148TrackInfoErrorRunnable( Audio623148 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
