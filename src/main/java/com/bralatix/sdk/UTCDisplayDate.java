package com.bralatix.sdk;

import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * A date that may carry only a logical day (all-day) or a day with a time, and knows how to write
 * itself onto an entry or a property set through its DateType.
 */
public interface UTCDisplayDate extends Comparable<UTCDisplayDate> {
    public DateType getType();

    public Date getDate();


    /**
     * If <tt>isAllDay()</tt> returns <tt>false</tt>, then this is the same
     * as <tt>getDate()</tt>. Otherwise, occurs right after 12:00 a.m. the
     * early morning before the "logical date".
     *
     * @return an interpretation of this date with the time adjusted for
     *         an all-day event. Immediately after 12:00 a.m (00:00:01)
     *         for <i>floating type</i> dates
     * @see DateUtil#getDateAdjustedForAllDay(UTCDisplayDate)
     */
    public default Date getAdjustedDate() {
        // The all-day adjustment is delegated to DateUtil so that every implementation shares one
        // rule for the instant an all-day date stands for.
        return DateUtil.getDateAdjustedForAllDay(this);
    }


    /**
     * If <tt>isAllDay()</tt> returns <tt>false</tt>, then this returns the
     * a calendar matching the time-of-day specified. Otherwise, this returns
     * a calendar that is adjusted for all-day usage.
     *
     * @see DateUtil#getCalendarAdjustedForAllDay(UTCDisplayDate)
     */
    public default Calendar getAdjustedCalendar() {
        // Same delegation as getAdjustedDate, returning a Calendar so callers can read fields such
        // as the day of the month.
        return DateUtil.getCalendarAdjustedForAllDay(this);
    }


    /**
     * @return <tt>true</tt> if only a "logical date" is known,
     *         <tt>false</tt> if a specific time is also known.
     */
    public boolean isAllDay();

    /**
     * TODO: This method does not currently take time zone into account. It would
     * be possible to check whether the times are on the same day in the
     * this instance's time zone OR the given instance's time zone. This method
     * could be overloaded to allow different policies for what to do in case
     * of a tie.
     *
     * @return <tt>true</tt> if this date is on the same calendar date as the
     *         provided instance. If either date is a <i>floating type</i>
     *         (i.e. all-day) date, then the time will be normalized for an
     *         all-day date before comparing the dates.
     *
     * @see DateUtil#areOnSameDay(Date, Date)
     *
     */
    public default boolean isOnSameDay(UTCDisplayDate other) {
        // A null argument is never on the same day as anything, so this returns false rather than
        // throwing.
        if (other == null)
            return false;

        // Both sides are compared in their adjusted form. An all-day date and a timed date can
        // then be matched on the day the all-day value stands for rather than on its raw instant.
        return DateUtil.areOnSameDay(getAdjustedDate(),
                other.getAdjustedDate());
    }

    public default void applyToEntry(NewEntry newEntry) {
        // The DateType decides how the date is written onto a new entry, so all-day and timed
        // dates can be stored differently.
        getType().applyToEntry(newEntry, this);
    }

    public default void apply(EntryClass entryClass, GetPutProperty props) {
        // Dispatches to the DateType for the same reason as applyToEntry, writing onto a property
        // set for the given entry class.
        getType().applyToProperties(entryClass, props, this);
    }

    /**
     * Ordering uses the raw getDate(), not the all-day adjusted date. The argument and both dates
     * must be non-null, or this throws NullPointerException.
     */
    @Override
    default int compareTo(UTCDisplayDate otherDisplayDate) {
        return getDate().compareTo(otherDisplayDate.getDate());
    }
}
