package com.bralatix.sdk.util;

import java.util.Date;
import java.util.Objects;

import com.bralatix.sdk.DateType;
import com.bralatix.sdk.UTCDisplayDate;

/** A UTCDisplayDate that just holds its type, date and all-day flag. */
public final class SimplestUTCDisplayDate implements UTCDisplayDate {

    private final DateType type;
    private final Date date;
    private final boolean allDay;

    public SimplestUTCDisplayDate(final DateType type, final Date date, final boolean allDay) {
        this.type = type == null ? DateType.NONE : type;
        this.date = Objects.requireNonNull(date, "date");
        this.allDay = allDay;
    }

    public SimplestUTCDisplayDate(final DateType type, final long time, final boolean allDay) {
        this(type, new Date(time), allDay);
    }

    /** A date of no particular type with a time of day. */
    public static final SimplestUTCDisplayDate createDefaultInstance(final Date date) {
        return new SimplestUTCDisplayDate(DateType.NONE, date, false);
    }

    /** A date of no particular type with a time of day, from milliseconds since the epoch. */
    public static final SimplestUTCDisplayDate createDefaultInstance(final long time) {
        return new SimplestUTCDisplayDate(DateType.NONE, time, false);
    }

    public static final SimplestUTCDisplayDate createInstance(final DateType type, final Date date, final boolean allDay) {
        return new SimplestUTCDisplayDate(type, date, allDay);
    }

    /** The same date and all-day flag with another type (null stays null). */
    public static final SimplestUTCDisplayDate getWithNewType(final UTCDisplayDate date, final DateType type) {
        return date == null ? null : new SimplestUTCDisplayDate(type, date.getDate(), date.isAllDay());
    }

    @Override
    public final DateType getType() {
        return type;
    }

    @Override
    public final Date getDate() {
        return (Date) date.clone();
    }

    @Override
    public final boolean isAllDay() {
        return allDay;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof SimplestUTCDisplayDate d && d.type == type && d.date.equals(date) && d.allDay == allDay;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(type, date, allDay);
    }

    @Override
    public final String toString() {
        return date + (allDay ? " (all day)" : "");
    }
}
