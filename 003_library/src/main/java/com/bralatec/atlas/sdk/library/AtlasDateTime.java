/*
 * Static helpers that convert between epoch milliseconds or Date and fixed-format strings: time
 * HH:mm:ss, date dd.MM.yyyy, both joined by a space, and time with a fraction. Each call creates a
 * fresh SimpleDateFormat, so no format state is shared between calls, and the default time zone
 * and locale apply.
 */
package com.bralatec.atlas.sdk.library;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Класс позволяет преобразовать дату или дату время в строку или получить из строки дату время. Предназначено для преобразования полей MIB заданного
 * формата.
 */
class AtlasDateTime {

    private static final String TIME_PATTERN = "HH:mm:ss";
    private static final String DATE_PATTERN = "dd.MM.yyyy";
    private static final String DATETIME_PATTERN = "dd.MM.yyyy" + " " + TIME_PATTERN;
    /**
     * A single S prints milliseconds unpadded: 5 ms gives "12:00:00.5" and 123 ms gives
     * "12:00:00.123".
     */
    private static final String TIME_EX_PATTERN = "HH:mm:ss.S";

    protected static long parseTime(String time) {
        // Parsing with a ParsePosition returns null on bad input instead of throwing, so getTime
        // then throws NullPointerException; trailing text after a valid prefix is ignored. A time
        // alone counts from 1 Jan 1970 in the default zone, so "01:00:00" in UTC gives 3600000.
        return (new SimpleDateFormat(TIME_PATTERN)).parse(time, new ParsePosition(0)).getTime();
    }

    protected static long parseDate(String date) {
        return (new SimpleDateFormat(DATE_PATTERN)).parse(date, new ParsePosition(0)).getTime();
    }

    protected static long parseDateTime(String dateTime) {
        return (new SimpleDateFormat(DATETIME_PATTERN)).parse(dateTime, new ParsePosition(0)).getTime();
    }

    protected static String toDateString(long date) {
        return toDateTime(date, DATE_PATTERN);
    }

    protected static String toTimeString(long time) {
        return toDateTime(time, TIME_PATTERN);
    }

    protected static String toTimeExString(long time) {
        return toDateTime(time, TIME_EX_PATTERN);
    }

    protected static String toDateTimeString(long dateTime) {
        return toDateTime(dateTime, DATETIME_PATTERN);
    }

    private static String toDateTime(long date, String pattern) {
        // The long is boxed to a Long, which SimpleDateFormat formats as epoch milliseconds.
        return (new SimpleDateFormat(pattern)).format(date);
    }

    protected static String toDateString(Date date) {
        return (new SimpleDateFormat(DATE_PATTERN)).format(date);
    }

    protected static String toDateTimeString(Date dateTime) {
        return (new SimpleDateFormat(DATETIME_PATTERN)).format(dateTime);
    }

    protected static String toTimeString(Date time) {
        return (new SimpleDateFormat(TIME_PATTERN)).format(time);
    }

}
