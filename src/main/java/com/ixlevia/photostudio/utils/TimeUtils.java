package com.ixlevia.photostudio.utils;

public class TimeUtils {

    /**
     * Checks if one day passed from the specified time.
     *
     * @param oldTime The specified time in ms.
     * @return true if one day passed, otherwise false;
     */
    public static boolean isOneDayPassed(long oldTime) {
        long diff = System.currentTimeMillis() - oldTime;
        // abs makes future times count too. Integer division means 23h59m gives 0 days, so the
        // result is false.
        long days = (Math.abs(diff) / (24 * 60 * 60 * 1000));
        return (days) > 0;
    }
}
