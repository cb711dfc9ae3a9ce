/*
 * Reads five tags from one asset track in the background and later passes the TrackInfo, or null,
 * to the listener. doInBackground opens a MediaMetadataRetriever on the descriptor's byte range
 * and copies the tags through readTags. Its finally block releases the retriever and closes the
 * descriptor on every path, whether the read succeeds or fails.
 */
package com.mivorio.dev609878.app582424;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets, from its AssetFileDescriptor, and hands them
 * to the listener (null when the file could not be read). The descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // A missing or null descriptor gives a null result without creating a retriever, so the
        // listener still gets called with null.
        if (params == null || params.length == 0 || params[0] == null)
            return null;
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An AssetFileDescriptor can point into a larger file, so the start offset and length
            // pick out just this track's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released before the descriptor is closed. A failed release cannot
            // skip the close, because release swallows its own exceptions.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // With no listener the result is dropped.
        if (listener != null)
            listener.onTrackInfo(trackInfo);
    }

    /** The title, artist, album, year and genre tags of the retriever's source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, so any of the five TrackInfo
        // fields can be null.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    }

    /**
     * Catches any exception so that cleanup in a finally block always goes on to the next step.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
