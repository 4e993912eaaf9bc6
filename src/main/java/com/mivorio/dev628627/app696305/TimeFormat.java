package com.mivorio.dev628627.app696305;

import java.util.Locale;

/**
 * Formats a playback position for the time label.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on; a negative position counts as 0.
     */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
