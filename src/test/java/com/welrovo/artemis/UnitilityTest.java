/*
 * Checks that Unitility.getUnixDayTime turns an epoch-millisecond string into the midnight that
 * starts the same day in the default time zone. Honolulu (UTC-10) is used so that the local and
 * UTC days differ: 31 Jan 15:30 local is 1 Feb 01:30 UTC, and the expected answer is 31 Jan 00:00
 * local. The old zone is restored so that other tests keep the JVM's zone.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class UnitilityTest {
    @Test
    public void dayTimeIsMidnightOfTheSameLocalDay() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
        try {
            long afternoon = new GregorianCalendar(2024, 0, 31, 15, 30).getTimeInMillis();
            long midnight = new GregorianCalendar(2024, 0, 31).getTimeInMillis();
            assertEquals(String.valueOf(midnight), Unitility.getUnixDayTime(null, String.valueOf(afternoon)));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
