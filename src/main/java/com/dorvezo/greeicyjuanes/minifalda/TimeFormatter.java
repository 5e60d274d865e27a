/*
 * Static formatter; Locale.US keeps the digits ASCII whatever the device locale is.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import java.util.Locale;

/**
 * Formats a time in milliseconds the way the player controls show it: "m:ss", or "h:mm:ss" from
 * one hour on. For example 65000 gives "1:05" and 3723000 gives "1:02:03".
 */
public final class TimeFormatter {
    public static String format(final int millis) {
        // Negative input shows as "0:00", and the division drops partial seconds, so 59999 gives
        // "0:59" and 3600000 gives "1:00:00".
        final int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
