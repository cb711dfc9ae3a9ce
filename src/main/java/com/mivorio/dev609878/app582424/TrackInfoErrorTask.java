package com.mivorio.dev609878.app582424;

import android.widget.Toast;

/**
 * A runnable class to display an error occurred loading track info.
 * @see Runnable
 */
final class TrackInfoErrorTask implements Runnable
{
	// members
	final Audio623109 activity;

	// constructors
	TrackInfoErrorTask (Audio623109 activity)
	{
		this.activity = activity;
	}
	
	// methods
    @Override
    public final void run ()
    {
		// Unlike the other tasks, this leaves infoLoaded and the track fields unchanged.
		activity.removeDialog(3);
		Toast toast = Toast.makeText (this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show ();
    }
}
