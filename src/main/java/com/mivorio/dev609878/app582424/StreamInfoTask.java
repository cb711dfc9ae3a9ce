/*
 * Reads the tags of the file at a URL on a worker thread with MediaMetadataRetriever, then hands
 * them to the listener on the main thread. Any failure, a missing URL included, reaches the
 * listener as null.
 */
package com.mivorio.dev609878.app582424;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (an http(s) URL that is not a live stream) and hands them
 * to the listener (null when the file could not be read).
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null)
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the URL form of setDataSource. A source that cannot be
            // opened throws here, and the catch below turns that into a null result.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on the success path and on the failure path, so the retriever is released
            // however the read ends.
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // A null listener is allowed, and the result is then dropped.
        if (listener != null)
            listener.onTrackInfo(trackInfo);
    }
}
