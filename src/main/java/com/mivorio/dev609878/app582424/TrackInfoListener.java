/*
 * The callback through which track-info tasks report their result.
 */
package com.mivorio.dev609878.app582424;

/**
 * Receives the tags a track-info task read, on the main thread. trackInfo is null when the file
 * could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
