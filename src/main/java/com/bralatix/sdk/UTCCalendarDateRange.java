package com.bralatix.sdk;

import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.ThreadLocalData;

import java.util.Date;

import org.threeten.extra.Interval;

/**
 * Date range - end date is optional if the recurrence is once.
 * Dates returned are the UTC Date at which the event takes place.
 * These Dates allow the calendars to place the event on the correct day and time
 * without any offset adjustments by a user.
 */
public interface UTCCalendarDateRange {
    /**
     * Property keys under which a date range is stored.
     */
    public static final String PROPERTY_ALLDAY = "allday";

    public static final String PROPERTY_STARTDATE = "startdate";
    
    public static final String PROPERTY_ENDDATE = "enddate";
    
    public static final String PROPERTY_FULL_SINGLE_DAY = "fullsingleday";

    /**
     * The end date may be null when the event happens only once.
     */
    Date getStartDate ();
    Date getEndDate ();
    
    boolean isAllDay();
    boolean isFullSingleDay();

    /** The start as a display date. */
    UTCDisplayDate getStart();

    /** The end as a display date; null when the range has no end. */
    UTCDisplayDate getEnd();

    /**
     * Whether the range starts and ends on the same calendar day (in the current thread's time zone).
     */
    default boolean isWithinSingleDay() {
        return isFullSingleDay() || getEnd() == null || getStart().isOnSameDay(getEnd());
    }

    /**
     * The span from the start to the end; all-day dates count from the start of their day.
     */
    default Interval asInterval() {
        final UTCDisplayDate end = getEnd() == null ? getStart() : getEnd();
        return Interval.of(getStart().getAdjustedDate().toInstant(), end.getAdjustedDate().toInstant());
    }

    /**
     * Whether the range is over: its end (for an all-day end, the end of that day) has passed.
     */
    default boolean isComplete(Context context) {
        return !getEffectiveEndDate().after(new Date());
    }

    /**
     * Whether the range has started and is not over yet.
     */
    default boolean isInProgress(Context context) {
        return !getStart().getAdjustedDate().after(new Date()) && !isComplete(context);
    }

    /**
     * Whether the range is not over yet (it is in progress or still to come).
     */
    default boolean isIncomplete(Context context) {
        return !isComplete(context);
    }

    private Date getEffectiveEndDate() {
        final UTCDisplayDate end = getEnd() == null ? getStart() : getEnd();
        // An all-day date covers its whole day.
        return end.isAllDay()
            ? DateUtil.getTranslateByDays(end.getAdjustedDate(), ThreadLocalData.getTimeZone(), 1)
            : end.getDate();
    }
}
