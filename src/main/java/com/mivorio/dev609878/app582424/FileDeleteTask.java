/*
 * Deletes files on an AsyncTask worker thread, then reports through onPostExecute on the main
 * thread whether every deletion succeeded.
 */
package com.mivorio.dev609878.app582424;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the callback, on the main thread, whether
 * every one of them is gone. A file that no longer exists counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for(String path : paths)
		{
			// Null or empty paths are skipped and leave the result untouched; with no paths at all
			// the result is true.
			if(path == null || path.length() == 0) continue;
			File f = new File(path);
			if(f.exists() && !f.delete()) success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if(callback != null) callback.onDeleteResult(success);
	}
}
