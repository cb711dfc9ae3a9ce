/*
 * Saves one download cache map to a file per start request, off the main thread, and reports the
 * outcome with a local broadcast. onStartCommand runs on the main thread for every intent, so a
 * CANCEL reaches the save that onHandleIntent is running on the worker thread through the shared
 * cancelSignal. The CANCEL intent is then queued like any other request and dropped when its turn
 * comes. Each save gets its own signal, set before the save starts and cleared after it ends.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under extra FILENAME to that file in
 * the app's private files directory, on a worker thread, and answers SAVED, CANCELLED or ERROR
 * with the request's extras. It is started as a foreground service and shows the "saving"
 * notification on the "audio_cache" channel while it runs. CANCEL stops the running save.
 */
public class AudioCacheSaver extends IntentService
{
	public static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.AudioCacheSaver.action.CANCEL";
	public static final String BROADCAST_SAVED = "com.mivorio.dev609878.app582424.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev609878.app582424.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.AudioCacheSaver.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.extra.FILENAME";

	/**
	 * Written by the worker thread and read by the main thread, hence volatile; null while no save
	 * runs.
	 */
	private volatile CancelSignal cancelSignal;

	public AudioCacheSaver()
	{
		// The name is given to the IntentService's worker thread.
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started through startForegroundService, so it must post its notification at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
			startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
				.setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp)
				.setShowWhen(false).build());
		}
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Read once into a local, so a save that ends in between and sets the field to null
			// cannot cause a call on null.
			CancelSignal signal = cancelSignal;
			if(signal != null) signal.cancel();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		CancelSignal signal = cancelSignal;
		if(signal != null) signal.cancel();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findCache(filename);
		// Stays ERROR when no map is registered under the name or when the save throws.
		String answer = BROADCAST_ERROR;
		if(map != null)
		{
			CancelSignal signal = new CancelFlag();
			cancelSignal = signal;
			try
			{
				map.save(this, filename, signal);
				// A save that returns after a cancel counts as CANCELLED, even if it wrote
				// everything.
				answer = signal.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			cancelSignal = null;
		}
		Intent broadcast = new Intent(answer);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the request's extras, so listeners get FILENAME back and can match the answer to
		// their own request.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
