/*
 * Holds a track's five tags as immutable strings and fills the track-info dialog. showIn takes the
 * dialog's texts as separate arguments rather than a TrackInfo, so callers can also show texts
 * that do not come from tags.
 */
package com.mivorio.dev609878.app582424;

import android.view.View;
import android.widget.TextView;

/**
 * The tags read from an audio file (ID3 or the like). A tag the file does not carry is "".
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String year, String genre) {
        // Null tags become "" here, so users of the fields never need a null check.
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
    }

    /**
     * Writes the texts of the track-info dialog (layout audio_track_info) into its views: title,
     * artist, album, year, stream status and description. A null view is left alone.
     */
    public static void showIn(View dialogView, String title, String artist, String album, String year,
                              String shoutcast, String description) {
        if (dialogView == null)
            return;
        // ids and texts are parallel arrays: view ids[i] gets texts[i]. The two orders must change
        // together.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text};
        String[] texts = {title, artist, album, year, shoutcast, description};
        for (int i = 0; i < ids.length; i++) {
            TextView textView = (TextView)dialogView.findViewById(ids[i]);
            // A layout without one of these views simply skips that text.
            if (textView != null)
                textView.setText(texts[i]);
        }
    }
}
