/*
 * Turns a date string in any of several textual layouts into a Date. It tries a fixed list of
 * US-locale patterns in order and keeps the first that parses. The helper marks the colon and
 * slash layouts non-lenient, so a value such as 13/25/2020 is rejected instead of rolled over into
 * a later date.
 */
package com.ixlevia.photostudio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {

    private final static SimpleDateFormat[] DATE_FORMATS = {
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US),
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm zzzz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSzzzz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HHmmss.SSSz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),
            strictFormat("yyyy:MM:dd HH:mm:ss"),
            strictFormat("yyyy/MM/dd HH:mm:ss"),
            strictFormat("MM:dd:yyyy HH:mm:ss"),
            strictFormat("dd:MM:yyyy HH:mm:ss"),
            strictFormat("MM/dd/yyyy HH:mm:ss"),
            strictFormat("dd/MM/yyyy HH:mm:ss")
    };

    private static SimpleDateFormat strictFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format;
    }

    /**
     * Returns the current time when no pattern accepts the string. Because order decides,
     * "05:06:2020 10:00:00" fails the year-first layouts and is read by MM:dd:yyyy as 6 May, never
     * as 5 June.
     */
    public static Date parseDate(String date) {
        Date result = new Date(System.currentTimeMillis());
        for (SimpleDateFormat format : DATE_FORMATS) {
            try {
                result = format.parse(date);
                break;
            } catch (ParseException ignored) {
            }
        }
        return result;
    }
}
