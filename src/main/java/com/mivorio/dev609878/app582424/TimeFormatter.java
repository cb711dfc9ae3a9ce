/*
 * Turns a millisecond count into clock text for the player controls.
 */
package com.mivorio.dev609878.app582424;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as the controls show it: "m:ss", or "h:mm:ss" from one hour
 * on. A negative time (-1 = unknown) reads as "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Zero and negative counts both become 0 s. For example, 3725000 ms is 3725 s, which is 1
        // h, 2 min and 5 s, giving "1:02:05".
        int seconds = millis > 0 ? millis / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
