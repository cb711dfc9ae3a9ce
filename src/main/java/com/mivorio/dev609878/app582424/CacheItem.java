/*
 * Holds plain public fields with no checks. copy() turns a stored entry into an independent
 * object, and changing the result leaves the stored entry as it was.
 */
package com.mivorio.dev609878.app582424;

/**
 * One entry of the download cache, kept in an AudioCacheMap under the track's URI: the path of its
 * downloaded file, its state, whether the file is held in the cache (marked) and the playback
 * progress stored for the track. The map hands out copies, so reading one never races a writer.
 */
public class CacheItem
{
	/**
	 * What is happening to a track: its download (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED,
	 * ERROR), its playback (STREAMING, PLAYING, PAUSED, STOPPED), READY once a file was dropped
	 * again, or NONE.
	 */
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/** The path of the downloaded file, as the download wrote it; empty before any download. */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** True while the file at fileName is held in the cache. */
	public boolean marked;
	/** The stored playback position of the track. */
	public int progress;

	public static CacheItem empty()
	{
		// A new entry on each call: state NONE, an empty fileName, not marked, progress 0.
		return new CacheItem();
	}

	CacheItem copy()
	{
		// Copies all four fields. They are strings, an enum and primitives, so the copy shares
		// nothing that can change.
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.state = state;
		item.marked = marked;
		item.progress = progress;
		return item;
	}
}
