/*
 * Formats, parses and shifts java.util.Date values with Calendar and SimpleDateFormat in the JVM's
 * default time zone and locale. All parsing goes through parseExact, which accepts a pattern only
 * when it strictly consumes the whole text. tryParse walks PARSE_PATTERNS in order for callers
 * that do not know the layout. The period helpers take a calendar from getCalendar, move it to a
 * month or year boundary, then pin the time with startOfDay or endOfDay. Every method builds its
 * own formatter or Calendar, so no state is shared between threads.
 */
package kd.eafc.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and period arithmetic. A period is a month; its start is the first day at 00:00:00.000 and
 * its end the last day at 23:59:59.999, so both bounds can be used inclusively in filters.
 * Months passed as int are 0-based as in {@link Calendar}.
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Texts tried in order by parseDate and getTradeDate; the whole text must match one. */
    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
            "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd",
            "yyyy年MM月dd日 HH:mm:ss", "yyyy年MM月dd日HH:mm:ss", "yyyy年MM月dd日 HH时mm分ss秒", "yyyy年MM月dd日", "yyyy年MM月",
            "yyyyMMddHHmmss", "yyyyMMdd",
            "yyyy-MM", "yyyy/MM", "yyyyMM", "yyyy"};

    private DateUtils() {
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /** The date in the pattern, or null for a null date. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is made per call because that class keeps parse state and is not
        // thread-safe; an invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Same as format; the first argument after the date is the pattern (default yyyy-MM-dd). */
    public static String formatDate(Date date, Object... pattern) {
        // Only the first extra argument counts, converted with toString; a null first argument
        // also means yyyy-MM-dd.
        String p = pattern != null && pattern.length > 0 && pattern[0] != null ? pattern[0].toString() : DEFAULT_PATTERN;
        return format(date, p);
    }

    /** Now, in the pattern. */
    public static String getDate(String pattern) {
        return format(new Date(), pattern);
    }

    /** Now as yyyy-MM-dd HH:mm:ss. */
    public static String getDateTime() {
        return format(new Date(), DATE_TIME_PATTERN);
    }

    /**
     * Reads a date from a Date, a number of milliseconds or a text in one of the usual layouts
     * (2021-01-31, 2021-01-31 10:00:00, 2021/01/31, 20210131, 2021年01月31日, 2021-01, 202101, 2021).
     * Null or blank gives null; a text in no known layout throws IllegalArgumentException.
     */
    public static Date parseDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).getTime();
        }
        if (value instanceof Number) {
            // Numbers are read as milliseconds since the epoch; any fraction is dropped by
            // longValue.
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // A 13-digit number is a time in milliseconds.
        Date date = text.length() == 13 && StringUtil.isLong(text) ? new Date(Long.parseLong(text)) : tryParse(text);
        if (date == null) {
            throw new IllegalArgumentException("Unparseable date: " + text);
        }
        return date;
    }

    /** The text in the given pattern, or null when blank or not in that pattern. */
    public static Date stringToDate(String text, String pattern) {
        // Unlike parseDate, a text in the wrong pattern gives null here and throws nothing.
        if (StringUtil.isBlank(text)) {
            return null;
        }
        return parseExact(text.trim(), pattern);
    }

    /** The text in the pattern of {@link #format(Date)}. */
    public static Date stringToDate(String text) {
        return stringToDate(text, DEFAULT_PATTERN);
    }

    /** A bank trade date in any layout parseDate knows, or null when it is in none. */
    public static Date getTradeDate(String text) {
        if (StringUtil.isBlank(text)) {
            return null;
        }
        // Unlike parseDate, digit-only text is never read as milliseconds, and an unknown layout
        // gives null instead of an exception.
        return tryParse(text.trim());
    }

    private static Date tryParse(String text) {
        for (String pattern : PARSE_PATTERNS) {
            Date date = parseExact(text, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    private static Date parseExact(String text, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Non-lenient, so impossible values such as month 13 or the 30th of February are rejected
        // instead of rolling into the next month.
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = sdf.parse(text, pos);
        // parse stops at the first character the pattern cannot take; requiring the index to reach
        // the end rejects partial matches, such as a date-only pattern against text that also has
        // a time.
        if (date == null || pos.getIndex() != text.length()) {
            return null;
        }
        return date;
    }

    /**
     * Uses the default time zone; a null date makes setTime throw NullPointerException, and every
     * helper below goes through here.
     */
    public static Calendar getCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static int getYear(Date date) {
        return getCalendar(date).get(Calendar.YEAR);
    }

    /** 0-based month of the date. */
    public static int getMonth(Date date) {
        return getCalendar(date).get(Calendar.MONTH);
    }

    /**
     * addDay and addDays behave the same; negative counts go backwards across month and year ends.
     */
    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * Calendar.add clamps the day, so one month after the 31st of January is the last day of
     * February.
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = getCalendar(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** Last month as yyyy-MM. */
    public static String getLastMonth() {
        return format(addMonth(new Date(), -1), "yyyy-MM");
    }

    public static Date getDayStart(Date date) {
        Calendar calendar = getCalendar(date);
        startOfDay(calendar);
        return calendar.getTime();
    }

    public static Date getFirstDateOfYear(Date date) {
        Calendar calendar = getCalendar(date);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        startOfDay(calendar);
        return calendar.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = getCalendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        startOfDay(calendar);
        return calendar.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar calendar = getCalendar(date);
        // getActualMaximum gives the real length of that month, from 28 to 31 with leap years
        // included.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        endOfDay(calendar);
        return calendar.getTime();
    }

    /** Start of the given (0-based) month of the date's year. */
    public static Date getStartDate(Date date, int month) {
        return getStartAndEndDate(getYear(date), month, month)[0];
    }

    /** End of the given (0-based) month of the date's year. */
    public static Date getEndDate(Date date, int month) {
        return getStartAndEndDate(getYear(date), month, month)[1];
    }

    /** Start and end of the date's month. */
    public static Date[] getStartAndEndDateMonth(Date date) {
        return new Date[]{getFirstDateOfMonth(date), getLastDateOfMonth(date)};
    }

    /** Start of the start month and end of the end month (both 0-based) of the year. */
    public static Date[] getStartAndEndDate(int year, int startMonth, int endMonth) {
        Calendar start = Calendar.getInstance();
        // clear() wipes every field, so after set gives year, month and day the start lands on
        // midnight with zero milliseconds.
        start.clear();
        // Calendar is lenient by default, so a month of 12 or -1 rolls into the next or previous
        // year instead of failing.
        start.set(year, startMonth, 1);
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(year, endMonth, 1);
        // The end calendar starts on day 1 so that getActualMaximum reads the length of the end
        // month; months 0 and 1 of a leap year give January 1 at midnight to February 29 at
        // 23:59:59.999.
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        endOfDay(end);
        return new Date[]{start.getTime(), end.getTime()};
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Ending on 999 milliseconds lets an inclusive "<=" filter catch every instant of the last
     * day.
     */
    private static void endOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }
}
