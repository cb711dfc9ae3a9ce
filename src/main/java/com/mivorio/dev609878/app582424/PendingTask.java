/*
 * Marker for background work that outlives its starting call, with a nested listener that receives
 * status changes for one cache entry by key.
 */
package com.mivorio.dev609878.app582424;

/**
 * Marks work that runs on after the call that started it (the download cache service, a screen's
 * loaders); a screen keeps such a task only while its service is bound. StatusListener hears of
 * the changes of one cache entry, named by its key.
 */
public interface PendingTask
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
