/*
 * Small time helpers: the wall-clock time, converting epoch millis to a Calendar in the default
 * zone and locale, sleeping, and busy-waiting on the elapsed-since-boot clock.
 */
package app.util;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static Calendar toCalendar(long time) {

        Locale locale = Locale.getDefault();

        TimeZone timeZone = TimeZone.getDefault();

        Calendar calendar = Calendar.getInstance(timeZone, locale);

        calendar.setTimeInMillis(time);

        return calendar;

    }

    public static void sleepMillis(int millis) {

        // Zero or negative durations return at once. An interrupt ends the sleep early and is only
        // printed.
        if(millis < 1)
            return;

        try {

            Thread.sleep(millis);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public static void waitUntilElapsed(long initElapsedRealTime,
                                        long duration) {
        // Spins the CPU without yielding. initElapsedRealTime must come from
        // SystemClock.elapsedRealtime, not from nowMillis.
        while (!isElapsed(initElapsedRealTime, duration)) {
            // Empty loop
        }
    }

    public static boolean isElapsed(long initElapsedTime,
                                    long duration) {
        // Returns true only once strictly more than duration ms have passed.
        if (SystemClock.elapsedRealtime() - initElapsedTime > duration)
            return true;

        return false;
    }

}
