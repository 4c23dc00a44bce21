/*
 * Converts an epoch-millisecond string to the start of that day in the device's default time zone,
 * returned as a millisecond string.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;

import java.util.Calendar;

public class Unitility {
    private static final String     TAG      = "Unitility";

    public static String getUnixDayTime(NativeActivity activity, String unix_time) {
        long now_msec = Long.parseLong(unix_time);

        Calendar cal  = Calendar.getInstance();
        cal.setTimeInMillis(now_msec);

        int year   = cal.get(Calendar.YEAR);
        int month  = cal.get(Calendar.MONTH);
        int date   = cal.get(Calendar.DAY_OF_MONTH);

        cal.clear();
        // clear() drops hour, minute, second and millisecond, so a time of 15:30 becomes
        // 00:00:00.000 of the same local day; a non-numeric input throws NumberFormatException.
        cal.set(year, month, date);

        return String.valueOf(cal.getTimeInMillis());
    }
}
