/*
 * Decides from the storage state and the cache directory on disk whether cached files may be read
 * and whether new downloads may start; the download check builds on the cache check.
 */
package com.mivorio.dev609878.app582424;

import java.io.File;

/**
 * The rules of the download cache: whether files held in the cache may be used, and whether new
 * downloads may start. Both rest on the device state and on the cache directory.
 */
public final class CachePolicy
{
	/** Downloads stop while less than this is free where the cache lives. */
	static final long MIN_FREE_BYTES = 16L * 1024 * 1024;

	private CachePolicy() {}

	/**
	 * Cached files may be used: storage is available and nothing but a directory stands where the
	 * cache directory belongs.
	 */
	public static boolean isCacheEnabled()
	{
		File dir = new File(AudioCacheMap.defaultCacheDirectory());
		// A missing directory still counts, since it can be created later; a regular file standing
		// at that path turns the cache off.
		return DeviceState.isStorageAvailable() && (dir.isDirectory() || !dir.exists());
	}

	/**
	 * New downloads may start: the cache may be used, storage is writable and has at least
	 * MIN_FREE_BYTES free.
	 */
	public static boolean isDownloadAllowed()
	{
		if(!isCacheEnabled() || !DeviceState.isDownloadAllowed()) return false;
		// getUsableSpace gives 0 for a path that does not exist, so the loop climbs to the nearest
		// existing ancestor; the floor is 16 MiB, 16,777,216 bytes.
		File dir = new File(AudioCacheMap.defaultCacheDirectory());
		while(dir != null && !dir.exists()) dir = dir.getParentFile();
		return dir != null && dir.getUsableSpace() >= MIN_FREE_BYTES;
	}
}
