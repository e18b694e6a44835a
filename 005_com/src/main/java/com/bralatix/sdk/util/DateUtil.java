package com.bralatix.sdk.util;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.UTCDisplayDate;

/**
 * Date helpers. All-day dates are stored as midnight GMT of their day; shown in a time zone they stand for local
 * midnight of the same calendar day.
 */
public class DateUtil {

    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private static final Calendar calendar(final TimeZone tz, final Date date) {
        final Calendar c = new GregorianCalendar(tz);
        c.setTime(date);
        return c;
    }

    /** Midnight GMT of a day → midnight of the same calendar day in tz. */
    public static final Date cvtMidnightGmtToLocal(final Date midnightGmt, final TimeZone tz) {
        return convertDay(midnightGmt, GMT, tz);
    }

    /** Midnight (or any time) of a day in tz → midnight GMT of the same calendar day. */
    public static final Date cvtMidnightLocalToGmt(final Date local, final TimeZone tz) {
        return convertDay(local, tz, GMT);
    }

    private static final Date convertDay(final Date date, final TimeZone from, final TimeZone to) {
        final Calendar src = calendar(from, date);
        final Calendar dst = new GregorianCalendar(to);
        dst.clear();
        dst.set(src.get(Calendar.YEAR), src.get(Calendar.MONTH), src.get(Calendar.DAY_OF_MONTH));
        return dst.getTime();
    }

    /** The instant the date stands for in the current thread's time zone (all-day dates: local midnight of their day). */
    public static final Date getDateAdjustedForAllDay(final UTCDisplayDate date) {
        return date.isAllDay() ? cvtMidnightGmtToLocal(date.getDate(), ThreadLocalData.getTimeZone()) : date.getDate();
    }

    public static final Calendar getCalendarAdjustedForAllDay(final UTCDisplayDate date) {
        return calendar(ThreadLocalData.getTimeZone(), getDateAdjustedForAllDay(date));
    }

    /** Whether both fall on the same calendar day in the current thread's time zone. */
    public static final boolean areOnSameDay(final Date a, final Date b) {
        final TimeZone tz = ThreadLocalData.getTimeZone();
        final Calendar ca = calendar(tz, a);
        final Calendar cb = calendar(tz, b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** The date moved by the number of calendar days in tz (the time of day stays, across daylight saving changes too). */
    public static final Date getTranslateByDays(final Date date, final TimeZone tz, final long days) {
        final Calendar c = calendar(tz, date);
        c.add(Calendar.DAY_OF_MONTH, Math.toIntExact(days));
        return c.getTime();
    }

    /** The number of calendar days from a to b in the current thread's time zone (negative if b is earlier). */
    public static final long getDistanceInDays(final Date a, final Date b) {
        final TimeZone tz = ThreadLocalData.getTimeZone();
        final long dayA = TimeUnit.MILLISECONDS.toDays(cvtMidnightLocalToGmt(a, tz).getTime());
        final long dayB = TimeUnit.MILLISECONDS.toDays(cvtMidnightLocalToGmt(b, tz).getTime());
        return dayB - dayA;
    }

    public static final boolean isLeapYear(final int year) {
        return new GregorianCalendar().isLeapYear(year);
    }

    /** The name of the day of the week (a Calendar.DAY_OF_WEEK value) in the current thread's locale. */
    public static final String i18nDayOfWeekName(final int dayOfWeek) {
        final TractionLocale tl = ThreadLocalData.getLocale();
        final Locale locale = tl == null || tl.getLocale() == null ? Locale.getDefault() : tl.getLocale();
        return DateFormatSymbols.getInstance(locale).getWeekdays()[dayOfWeek];
    }

    /** Sets the current thread's locale; returns the one it replaces. */
    public static final TractionLocale setLocale(final TractionLocale locale) {
        return ThreadLocalData.setLocale(locale);
    }

    /** Sets the current thread's time zone; returns the one it replaces. */
    public static final TimeZone setTimeZone(final TimeZone timeZone) {
        return ThreadLocalData.setTimeZone(timeZone);
    }

    /** Makes the time zone the JVM's default; returns whether it changed. */
    public static final boolean setDefaultTimeZone(final TimeZone timeZone) {
        if (timeZone == null || timeZone.equals(TimeZone.getDefault())) return false;
        TimeZone.setDefault(timeZone);
        return true;
    }
}
