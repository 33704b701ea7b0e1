/*
 * Turns a millisecond count into clock text, dropping fractions of a second.
 */
package com.evvelia.diamond.yope;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds, as AudioService reports them: "m:ss", or
 * "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negatives clamp to 0; 3725000 gives 3725 seconds, so "1:02:05", while 65000 gives
        // "1:05".
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
