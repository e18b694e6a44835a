/*
 * Iterates the days of one week to build a single header row. getCalendar builds a calendar whose
 * first weekday comes from the "firstDayOfWeek" attribute. getDayIterator wraps it in a
 * WeekDayIterator, which produces a WeekDay for each position. Each WeekDay publishes its name,
 * number, code and weekend flag under the calendar.week.day.* variables. No journal request is
 * used, so the days depend only on the calendar.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.util.Calendar;

/**
 * iterate over the days
 * of a week, one row.
 */
public final class CalendarWeekDays extends AbstractCalendarDaysTag
{
	public CalendarWeekDays(Configuration config) {
		super(config);
	}

    /**
     * Scope variables set for the current day of the week.
     */
    public static final String VAR_DAY_WEEKEND = "calendar.week.day.weekend";
    public static final String VAR_DAY_NAME = "calendar.week.day.name";
    public static final String VAR_DAY_NUMBER = "calendar.week.day.number";
    public static final String VAR_DAY_CODE = "calendar.week.day.code";

    /**
     * Only getNext is overridden: the base iterator walks the calendar and this wraps each
     * day-of-week and day-of-month pair as a WeekDay.
     */
    private final static class WeekDayIterator extends AbstractCalendarDayIterator {

        private WeekDayIterator(Calendar calendar) {
            super(calendar);
        }

        @Override
        protected final Day getNext(Calendar calendar, int dow, int dom) {
            return new WeekDay(calendar, dow, dom);
        }
    }

    /**
     * Maps the base class's defaultSetCurrent onto this tag's variable names, so each day's values
     * land under calendar.week.day.*.
     */
    private final static class WeekDay extends AbstractCalendarDay {

        private WeekDay(Calendar calendar, int dow, int dom) {
            super(calendar, dow, dom);
        }

        @Override
        protected final void setCurrentCustom(Scope s) {
            defaultSetCurrent(s, VAR_DAY_NAME, VAR_DAY_NUMBER, VAR_DAY_CODE, VAR_DAY_WEEKEND);
        }        
    }


    /**
     * Accepts only the Calendar day constants, SUNDAY (1) through SATURDAY (7). Any other text,
     * such as "0", "9", "auto" or a non-number turned into Integer.MIN_VALUE, falls back to the
     * first weekday of the configured locale. For example, "2" gives MONDAY.
     */
    public final static int getFirstDayOfWeek(String val) {
        int number = NativeTypeConversion.stringToInt(val, Integer.MIN_VALUE);
        final int day;
        switch(number) {
            case Calendar.SUNDAY:
            case Calendar.MONDAY:
            case Calendar.TUESDAY:
            case Calendar.WEDNESDAY:
            case Calendar.THURSDAY:
            case Calendar.FRIDAY:
            case Calendar.SATURDAY:
                day = number;
                break;
            default:
                day = Calendar.getInstance(i18n.getLocale().getLocale()).getFirstDayOfWeek();
                break;
        }
        return day;
    }

    @Override
    protected final Calendar getCalendar(Scope scope) {
        Calendar calendar = DateFormats.getGregorianCalendar();
        // The "auto" default is deliberately not a number, so it reaches the locale fallback; trim
        // lets values with surrounding spaces such as " 2 " parse.
        calendar.setFirstDayOfWeek(getFirstDayOfWeek(getAttributeValue("firstDayOfWeek", scope, "auto").trim()));

        return calendar;
    }

    @Override
    protected final DayIterator getDayIterator(Scope scope, Calendar calendar, JournalRequest jrequest) {
        return new WeekDayIterator(calendar);
    }


    @Override
    protected final JournalRequest getJournalRequest(Scope s) {
        // Null means no journal request is consulted; the iterator is built from the calendar
        // alone.
        return null;
    }
	}
