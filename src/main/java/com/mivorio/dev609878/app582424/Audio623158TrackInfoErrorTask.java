/*
 * Runs when track info for an Audio623158 activity can't be fetched. It leaves infoTask,
 * pendingItem and every track info field as they were.
 */
package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio623158TrackInfoErrorTask implements Runnable
{
	final Audio623158 activity;
	
	Audio623158TrackInfoErrorTask(Audio623158 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();		
	}	
}
