package com.tractionsoftware.gwt.user.server;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Converts between instants and the values of the UTC date and time boxes: a date box value is
 * midnight UTC of a calendar day, a time box value is the milliseconds since midnight of a time of
 * day. Both are free of any time zone; the zone given here says which day and time an instant is.
 */
public final class UTCDateTimeUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private UTCDateTimeUtils() {
    }

    /** Milliseconds since midnight of the time of day that the instant has in the zone. */
    public static final Long getTimeBoxValue(TimeZone zone, Date date) {
        if (date == null) {
            return null;
        }
        final Calendar cal = new GregorianCalendar(zone);
        cal.setTime(date);
        return Long.valueOf(((cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60L
                + cal.get(Calendar.SECOND)) * 1000L + cal.get(Calendar.MILLISECOND));
    }

    /** Midnight UTC of the calendar day that the instant has in the zone. */
    public static final Long getDateBoxValue(TimeZone zone, Date date) {
        if (date == null) {
            return null;
        }
        final Calendar cal = new GregorianCalendar(zone);
        cal.setTime(date);
        final Calendar utc = new GregorianCalendar(UTC);
        utc.clear();
        utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        return Long.valueOf(utc.getTimeInMillis());
    }

    /**
     * The instant at which the zone has the day of the date box value and the time of the time box
     * value (midnight when the time is null), or null when the date is null.
     */
    public static final Date getDateValue(TimeZone zone, Long dateBoxValue, Long timeBoxValue) {
        if (dateBoxValue == null) {
            return null;
        }
        final Calendar utc = new GregorianCalendar(UTC);
        utc.setTimeInMillis(dateBoxValue.longValue());
        final Calendar cal = new GregorianCalendar(zone);
        cal.clear();
        cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        if (timeBoxValue != null) {
            final long t = timeBoxValue.longValue();
            cal.set(Calendar.HOUR_OF_DAY, (int) (t / 3600000L));
            cal.set(Calendar.MINUTE, (int) ((t / 60000L) % 60L));
            cal.set(Calendar.SECOND, (int) ((t / 1000L) % 60L));
            cal.set(Calendar.MILLISECOND, (int) (t % 1000L));
        }
        return cal.getTime();
    }
}
