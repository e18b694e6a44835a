package com.bralatix.sdk;

import java.util.Date;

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
}
