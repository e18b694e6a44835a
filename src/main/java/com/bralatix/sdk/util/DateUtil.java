package com.bralatix.sdk.util;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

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

    // ////////////////////////////////////////////////////////////////////////
    // calendar date ranges and the standard dates of an entry
    // ////////////////////////////////////////////////////////////////////////

    /** Entry class configuration: the standard date names that make up its calendar date range. */
    private static final String PROP_NAME_CALENDAR_DATE_RANGE_START_STANDARD_DATE_NAME = "calendar_date_range_start_standard_date_name";
    private static final String PROP_NAME_CALENDAR_DATE_RANGE_END_STANDARD_DATE_NAME = "calendar_date_range_end_standard_date_name";
    /** Entry class configuration: standard_date/NAME/entry_property/name (and allday_entry_property/name) name the entry properties. */
    private static final String PROP_NAMESPACE_STANDARD_DATE = "standard_date";
    private static final String PROP_NAMESPACE_STANDARD_DATE_ENTRY_PROPERTY = "entry_property";
    private static final String PROP_NAMESPACE_STANDARD_DATE_ALLDAY_ENTRY_PROPERTY = "allday_entry_property";

    /** iCal ends all-day ranges after their last day: the end is moved 25 hours so that a 23:59:59 end still lands in the next day. */
    private static final long HOURS_25_IN_MS = 25L * 60 * 60 * 1000;
    /** The length given to a timed event that had no time of day before. */
    private static final long DEFAULT_TIMED_EVENT_DURATION_MS = TimeUnit.HOURS.toMillis(1);

    /** A date range that just holds its dates and flags. */
    public static final class SimpleUTCCalendarDateRange implements UTCCalendarDateRange {

        private final Date start;
        private final Date end;
        private final boolean allDay;
        private final boolean fullSingleDay;

        public SimpleUTCCalendarDateRange(final Date start, final Date end, final boolean allDay, final boolean fullSingleDay) {
            this.start = Objects.requireNonNull(start, "start date");
            this.end = end;
            this.allDay = allDay;
            this.fullSingleDay = fullSingleDay;
        }

        @Override
        public final Date getStartDate() {
            return start;
        }

        @Override
        public final Date getEndDate() {
            return end;
        }

        public final UTCDisplayDate getStart() {
            return new SimplestUTCDisplayDate(DateType.NONE, start, allDay);
        }

        public final UTCDisplayDate getEnd() {
            return end == null ? null : new SimplestUTCDisplayDate(DateType.NONE, end, allDay);
        }

        @Override
        public final boolean isAllDay() {
            return allDay;
        }

        @Override
        public final boolean isFullSingleDay() {
            return fullSingleDay;
        }

        @Override
        public final String toString() {
            return start + " -> " + end + (allDay ? " (all day)" : "") + (fullSingleDay ? " (full single day)" : "");
        }
    }

    /**
     * The range of a start and an end date; null without an end date. Both must be all-day or both timed. For iCal,
     * all-day ranges get their end moved into the following day.
     */
    public static final UTCCalendarDateRange createDefaultCalendarDateRange(final UTCDisplayDate startDate, final UTCDisplayDate endDate,
            final boolean forIcal) {
        Objects.requireNonNull(startDate, "start date");
        if (endDate == null) return null;
        if (startDate.isAllDay() != endDate.isAllDay()) {
            throw new IllegalArgumentException("The date range start and end points must both be 'all day' or not 'all day' dates: "
                    + startDate + " -> " + endDate);
        }
        final Date rawStart = startDate.getDate();
        Date rawEnd = endDate.getDate();
        final boolean allDay = startDate.isAllDay();
        // computed before the iCal shift: whether the configured start and end are the same instant
        final boolean fullSingleDay = rawStart.equals(rawEnd);
        if (forIcal && allDay) {
            rawEnd = new Date(rawEnd.getTime() + HOURS_25_IN_MS);
        }
        return new SimpleUTCCalendarDateRange(rawStart, rawEnd, allDay, fullSingleDay);
    }

    /** The range of a start date alone: an all-day start covers its single day, a timed start gets one second. */
    public static final UTCCalendarDateRange createDefaultCalendarDateRangeForStart(final UTCDisplayDate startDate) {
        final Date rawStart = startDate.getDate();
        final boolean allDay = startDate.isAllDay();
        final Date rawEnd = allDay ? rawStart : new Date(rawStart.getTime() + 1000);
        return new SimpleUTCCalendarDateRange(rawStart, rawEnd, allDay, allDay);
    }

    public static final UTCCalendarDateRange createDefaultCalendarDateRange(final Date startDate, final Date endDate, final boolean allDay,
            final boolean fullSingleDay) {
        return new SimpleUTCCalendarDateRange(startDate, endDate, allDay, fullSingleDay);
    }

    /**
     * The range an event gets from a calendar: times in milliseconds as the user's calendar shows them (a negative end
     * means none). All-day times are taken as their calendar day in the current thread's time zone.
     */
    public static final UTCCalendarDateRange getEventNewCalendarDateRange(final long startTimeInMs, final long endTimeInMs, final boolean allDay) {
        final TimeZone tz = ThreadLocalData.getTimeZone();
        final Date start = allDay ? cvtMidnightLocalToGmt(new Date(startTimeInMs), tz) : new Date(startTimeInMs);
        if (endTimeInMs < 0L) {
            return createDefaultCalendarDateRangeForStart(new SimplestUTCDisplayDate(DateType.NONE, start, allDay));
        }
        final Date end = allDay ? cvtMidnightLocalToGmt(new Date(endTimeInMs), tz) : new Date(endTimeInMs);
        if (end.before(start)) {
            throw new IllegalArgumentException("The event ends (" + end + ") before it starts (" + start + ")");
        }
        return new SimpleUTCCalendarDateRange(start, end, allDay, allDay && start.equals(end));
    }

    /** The number of calendar days the interval touches (an end at midnight does not touch the day it starts). */
    public static final int getDaysInInterval(final Interval interval) {
        final DateTime start = interval.getStart();
        final DateTime end = interval.getEnd();
        LocalDate lastDay = end.toLocalDate();
        if (end.isAfter(start) && end.equals(lastDay.toDateTimeAtStartOfDay(end.getZone()))) {
            lastDay = lastDay.minusDays(1);
        }
        return Days.daysBetween(start.toLocalDate(), lastDay).getDays() + 1;
    }

    /**
     * The start of the entry's calendar date range (or else its "start" standard date) as the time zone shows it:
     * all-day dates give local midnight of their day. Null if the entry has none.
     */
    public static final Date getLocalStartTime(final Configuration entryClassConfig, final GetProperty entryProps, final TimeZone tz) {
        String startName = SimpleProperties.loadString(entryClassConfig, PROP_NAME_CALENDAR_DATE_RANGE_START_STANDARD_DATE_NAME, null);
        if (startName == null) startName = Entry.PROPERTY_NAME_DATE_START;
        final UTCDisplayDate start = loadStandardDate(entryClassConfig, entryProps, startName);
        if (start == null) return null;
        return start.isAllDay() ? cvtMidnightGmtToLocal(start.getDate(), tz) : start.getDate();
    }

    /**
     * Moves the entry's calendar date range to start at newStart, keeping its length: in days for all-day ranges, in
     * milliseconds for timed ones. With useExactTime the range becomes timed, otherwise all-day on the day of newStart
     * in the current thread's time zone. A range changing between timed and all-day gets a default length (one hour,
     * or the single day).
     */
    public static final void moveDates(final Date newStart, final Configuration entryClassConfig, final GetPutProperty entryProps,
            final boolean useExactTime) {
        final String startName = getRangeDateName(entryClassConfig, PROP_NAME_CALENDAR_DATE_RANGE_START_STANDARD_DATE_NAME);
        final String endName = SimpleProperties.loadString(entryClassConfig, PROP_NAME_CALENDAR_DATE_RANGE_END_STANDARD_DATE_NAME, null);
        final UTCDisplayDate oldStart = loadStandardDate(entryClassConfig, entryProps, startName);
        final UTCDisplayDate oldEnd = endName == null ? null : loadStandardDate(entryClassConfig, entryProps, endName);

        final boolean allDay = !useExactTime;
        final Date start = allDay ? cvtMidnightLocalToGmt(newStart, ThreadLocalData.getTimeZone()) : newStart;
        saveStandardDate(entryClassConfig, entryProps, startName, start, allDay);
        if (endName == null) return;

        final Date end;
        if (oldStart == null || oldEnd == null || oldStart.isAllDay() != allDay || oldEnd.isAllDay() != allDay) {
            end = allDay ? start : new Date(start.getTime() + DEFAULT_TIMED_EVENT_DURATION_MS);
        } else if (allDay) {
            end = getTranslateByDays(start, GMT, TimeUnit.MILLISECONDS.toDays(oldEnd.getDate().getTime() - oldStart.getDate().getTime()));
        } else {
            end = new Date(start.getTime() + oldEnd.getDate().getTime() - oldStart.getDate().getTime());
        }
        saveStandardDate(entryClassConfig, entryProps, endName, end, allDay);
    }

    /**
     * Sets the end of the entry's calendar date range, timed with useExactTime, otherwise all-day on the day of newEnd in
     * the current thread's time zone. The start becomes timed or all-day alike, on its own day.
     */
    public static final void changeEndDate(final Date newEnd, final Configuration entryClassConfig, final GetPutProperty entryProps,
            final boolean useExactTime) {
        final String startName = getRangeDateName(entryClassConfig, PROP_NAME_CALENDAR_DATE_RANGE_START_STANDARD_DATE_NAME);
        final String endName = getRangeDateName(entryClassConfig, PROP_NAME_CALENDAR_DATE_RANGE_END_STANDARD_DATE_NAME);
        final boolean allDay = !useExactTime;
        final TimeZone tz = ThreadLocalData.getTimeZone();
        final UTCDisplayDate start = loadStandardDate(entryClassConfig, entryProps, startName);
        if (start != null && start.isAllDay() != allDay) {
            final Date startDate = allDay ? cvtMidnightLocalToGmt(start.getDate(), tz) : cvtMidnightGmtToLocal(start.getDate(), tz);
            saveStandardDate(entryClassConfig, entryProps, startName, startDate, allDay);
        }
        saveStandardDate(entryClassConfig, entryProps, endName, allDay ? cvtMidnightLocalToGmt(newEnd, tz) : newEnd, allDay);
    }

    /** Sets (or with null clears) the entry's "start" standard date, timed with useExactTime, else all-day. */
    public static final void changeStartDate(final NewEdit edit, final Date newStart, final boolean useExactTime) {
        changeStandardDate(edit, Entry.STANDARD_DATE_START, newStart, useExactTime);
    }

    /** Sets (or with null clears) the entry's "due" standard date, timed with useExactTime, else all-day. */
    public static final void changeDueDate(final NewEdit edit, final Date newDue, final boolean useExactTime) {
        changeStandardDate(edit, Entry.STANDARD_DATE_DUE, newDue, useExactTime);
    }

    private static final void changeStandardDate(final NewEdit edit, final DateType type, final Date date, final boolean useExactTime) {
        if (date == null) {
            saveStandardDate(edit.getEntryClass().getConfiguration(), edit.getProperties(), type.getName(), null, false);
            return;
        }
        final boolean allDay = !useExactTime;
        final Date value = allDay ? cvtMidnightLocalToGmt(date, ThreadLocalData.getTimeZone()) : date;
        edit.getEntryClass().setCustomStandardDate(edit, SimplestUTCDisplayDate.createInstance(type, value, allDay));
    }

    private static final String getRangeDateName(final Configuration entryClassConfig, final String rangePropName) {
        final String name = SimpleProperties.loadString(entryClassConfig, rangePropName, null);
        if (name == null) {
            throw new UnsupportedOperationException("The entry class has no calendar date range (" + rangePropName + ")");
        }
        return name;
    }

    private static final String getStandardDatePropertyName(final Configuration entryClassConfig, final String dateName, final String ns) {
        return SimpleProperties.loadString(entryClassConfig, SimplePropertyNameMapper.ns(
                SimplePropertyNameMapper.ns(PROP_NAMESPACE_STANDARD_DATE, dateName),
                SimplePropertyNameMapper.ns(ns, "name")), null);
    }

    private static final UTCDisplayDate loadStandardDate(final Configuration entryClassConfig, final GetProperty entryProps, final String dateName) {
        final String propName = getStandardDatePropertyName(entryClassConfig, dateName, PROP_NAMESPACE_STANDARD_DATE_ENTRY_PROPERTY);
        final Date date = propName == null ? null : SimpleProperties.loadDate(entryProps, propName, null);
        if (date == null) return null;
        final String allDayPropName = getStandardDatePropertyName(entryClassConfig, dateName, PROP_NAMESPACE_STANDARD_DATE_ALLDAY_ENTRY_PROPERTY);
        final boolean allDayDefault = SimpleProperties.loadBoolean(entryClassConfig, SimplePropertyNameMapper.ns(
                SimplePropertyNameMapper.ns(PROP_NAMESPACE_STANDARD_DATE, dateName),
                SimplePropertyNameMapper.ns(PROP_NAMESPACE_STANDARD_DATE_ALLDAY_ENTRY_PROPERTY, "default")), false);
        final boolean allDay = allDayPropName == null ? allDayDefault : SimpleProperties.loadBoolean(entryProps, allDayPropName, allDayDefault);
        return new SimplestUTCDisplayDate(Entry.createCustomDateTypeDefinedByEntryClass(dateName), date, allDay);
    }

    /** Stores the date and its all-day flag under the entry properties the configuration names; a null date removes them. */
    private static final void saveStandardDate(final Configuration entryClassConfig, final GetPutProperty entryProps, final String dateName,
            final Date date, final boolean allDay) {
        final String propName = getStandardDatePropertyName(entryClassConfig, dateName, PROP_NAMESPACE_STANDARD_DATE_ENTRY_PROPERTY);
        if (propName == null) {
            throw new UnsupportedOperationException("No known standard date name " + dateName + ".");
        }
        SimpleProperties.saveDate(entryProps, propName, date);
        final String allDayPropName = getStandardDatePropertyName(entryClassConfig, dateName, PROP_NAMESPACE_STANDARD_DATE_ALLDAY_ENTRY_PROPERTY);
        if (allDayPropName != null) {
            if (date == null) entryProps.removeProperty(allDayPropName);
            else SimpleProperties.saveBoolean(entryProps, allDayPropName, allDay);
        }
    }
}
