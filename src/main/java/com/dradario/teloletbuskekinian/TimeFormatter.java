package com.dradario.teloletbuskekinian;

import java.util.Locale;

/** Formats a playing time. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss" of a time in ms: 0 gives "0:00", 75000 gives "1:15". */
    static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
