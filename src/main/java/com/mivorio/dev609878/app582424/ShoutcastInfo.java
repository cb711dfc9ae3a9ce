/*
 * Holds the numbers and song title from a stream server's status page. parse cuts out the page
 * body when there is one and splits it into seven comma fields, keeping the last one whole. It
 * then reads the first six as integers and turns the HTML title into plain text. EMPTY is a single
 * shared all-zero instance with title "", used where nothing could be read.
 */
package com.mivorio.dev609878.app582424;

import android.text.Html;

/**
 * What a SHOUTcast server's status page (7.html) tells about a live stream. The page body is one
 * line: current listeners, stream status (1 = online), peak listeners, max listeners, unique
 * listeners, bitrate in kbps, then the song title (which may itself hold commas).
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one "no info" value; callers compare against it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing now, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. Returns null when the page is not one: no body text, fewer than seven
     * fields, or a count that is not a number.
     */
    public static ShoutcastInfo parse(String page) {
        if (page == null)
            return null;
        String text = page;
        // Without a body tag, the whole page is taken as the data line.
        int bodyStart = indexOfIgnoreCase(text, "<body");
        if (bodyStart >= 0) {
            int contentStart = text.indexOf('>', bodyStart);
            int bodyEnd = indexOfIgnoreCase(text, "</body");
            // A "<body" with no closing ">" cannot hold a data line, so the page is rejected.
            if (contentStart < 0)
                return null;
            // A missing "</body" runs to the end of the text.
            // "<html><body>5,1,9,100,7,128,Song</body></html>" gives "5,1,9,100,7,128,Song".
            text = text.substring(contentStart + 1, bodyEnd > contentStart ? bodyEnd : text.length());
        }
        // The limit of 7 keeps the title's commas: "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Html.fromHtml decodes entities in the title, for example "&amp;" becomes "&".
        String title = Html.fromHtml(fields[6].trim()).toString().trim();
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], title);
    }

    private static int indexOfIgnoreCase(String text, String part) {
        // Lowercases the whole text on each call, with Locale.US so the case mapping does not
        // depend on the device locale; part must already be lower case.
        return text.toLowerCase(java.util.Locale.US).indexOf(part);
    }
}
