/*
 * IntentService that loads one cache file per request on its worker thread and reports the outcome
 * by local broadcast. onStartCommand runs on the main thread, so a CANCEL request reaches the
 * running load at once through the shared cancelSignal instead of waiting in the queue.
 * onHandleIntent then skips the CANCEL intent itself. Loads queued behind the running one get
 * their own new signal, so a cancel never affects them.
 */
package com.mivorio.dev609878.app582424;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME, in the app's private files directory) into a new
 * AudioCacheMap on a worker thread, registers it with AudioCacheService under that name and
 * answers LOADED; else FILE_NOT_FOUND, CANCELLED or ERROR. Every answer carries the request's
 * extras, MERGE_AND_DELETE included. CANCEL stops the running load.
 */
public class AudioCacheLoader extends IntentService
{
	public static final String ACTION_CANCEL = "com.mivorio.dev609878.app582424.AudioCacheLoader.action.CANCEL";
	public static final String BROADCAST_LOADED = "com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev609878.app582424.AudioCacheLoader.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev609878.app582424.extra.FILENAME";

	/**
	 * Written by the worker thread only while a load runs and read on the main thread; volatile so
	 * the main thread sees the current signal. It is null between loads.
	 */
	private volatile CancelSignal cancelSignal;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			CancelSignal signal = cancelSignal;
			if(signal != null) signal.cancel();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Stopping the service also stops a running load, which then answers CANCELLED.
		CancelSignal signal = cancelSignal;
		if(signal != null) signal.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String answer;
		// An absent or empty file name answers ERROR without opening any file.
		if(filename == null || filename.length() == 0)
		{
			answer = BROADCAST_ERROR;
		}
		else
		{
			// A new map for every request, so a cancelled or failed load never reaches
			// AudioCacheService; only a completed load is registered.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			CancelSignal signal = new CancelFlag();
			cancelSignal = signal;
			try
			{
				map.load(this, filename, signal);
				// map.load returns normally when cancelled, so the flag is checked here, and the
				// partly filled map is dropped.
				if(signal.isCancelled())
				{
					answer = BROADCAST_CANCELLED;
				}
				else
				{
					AudioCacheService.registerCache(filename, map);
					answer = BROADCAST_LOADED;
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file answers FILE_NOT_FOUND rather than ERROR.
				answer = BROADCAST_FILE_NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				answer = BROADCAST_ERROR;
			}
			cancelSignal = null;
		}
		Intent broadcast = new Intent(answer);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT, because an intent that carries a
		// category does not match a filter with no categories.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras, FILENAME included, lets a receiver tell which file the
		// answer is for.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
