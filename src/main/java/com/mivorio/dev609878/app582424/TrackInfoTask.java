package com.mivorio.dev609878.app582424;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's info off the main thread: the tags of an asset or of a
 * remote file, or the status page of a live stream. A screen keeps the running one to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
