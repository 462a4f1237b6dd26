package com.cyritec.listeningenglish.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    /**
     * Seconds as "mm:ss", e.g. 75 gives "01:15".
     */
    public static String formatTime(long seconds) {
        // Minutes are not capped at 60, so 3725 gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A lesson's time is Unix seconds as a string; it is shown as dd/MM/yyyy. A value that is not
     * a number is shown as it is.
     */
    public static String format(String time) {
        try {
            // The value is multiplied by 1000 because Date takes milliseconds. A null time throws
            // inside the try and comes back as null.
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(Long.parseLong(time.trim()) * 1000L));
        } catch (Exception e) {
            return time;
        }
    }
}
