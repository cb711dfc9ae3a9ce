/*
 * Reads the external storage state through Environment to tell whether cached files can be read
 * and whether new ones can be written.
 */
package com.mivorio.dev609878.app582424;

import android.os.Environment;

/**
 * What the device lets the download cache do right now, read from the state of its external
 * storage, where the cached files live.
 */
public final class DeviceState
{
	private DeviceState() {}

	/** Cached files can be read: external storage is mounted, even if read-only. */
	public static boolean isStorageAvailable()
	{
		String state = Environment.getExternalStorageState();
		// A read-only mount still allows reading, so cached files stay usable while downloads are
		// refused.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** New files can be written: external storage is mounted for writing. */
	public static boolean isDownloadAllowed()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
