package com.mivorio.dev609878.app582424;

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
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
    }
}
