package com.callerio.twicelyricswallpaper;

/**
 * Formats a playback time for the player's time labels: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int msec) {
        // Negative times show as 0:00; 3725000 ms gives 3725 s, that is 1 hour, 2 minutes and 5
        // seconds, "1:02:05", while 65000 ms gives "1:05".
        int seconds = Math.max(msec, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps plain ASCII digits whatever the device language is.
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
