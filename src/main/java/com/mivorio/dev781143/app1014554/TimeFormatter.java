package com.mivorio.dev781143.app1014554;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, m:ss; 75 seconds give "1:15".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        int seconds = milliseconds / 1000;

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
