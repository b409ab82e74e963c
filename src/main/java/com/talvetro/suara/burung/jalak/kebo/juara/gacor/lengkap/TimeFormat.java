package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import java.util.Locale;

public class TimeFormat {

    /** Formats milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String format(int millis) {
        // Fractions of a second are dropped: 3,725,999 ms gives 1:02:05.
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
