package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateUtil;

import java.util.Date;

/**
 * Provides an easy, sort of loose, coupling between using date tags on an entry and using the DateDifferenceDuration
 * class to render the duration between two standard dates of the current entry.
 * 
 * The start and end dates are adjusted for all-day {@link UTCDisplayDate} values (see
 * {@link UTCDisplayDate#isAllDay()}).
 * 
 * If the standard date name is missing or there is no current entry, the respective date is null.
 * 
 */

public class EntryStandardDateDifferenceDuration extends DateDifferenceDuration
{
    public EntryStandardDateDifferenceDuration(Configuration config)
    {
        super(config);
    }

    /**
     * Both names are required. If either is absent, that side of the duration is null.
     */
    private static final String ATTR_DURATION_START_STANDARD_DATE_NAME = "start_date_name";
    private static final String ATTR_DURATION_END_STANDARD_DATE_NAME = "end_date_name";

    @Override
    protected Date getDurationStartDate(Scope scope)
    {
        // The cached date is never null. A null here only means no name or no current entry.
        UTCDisplayDate start = getStandardEntryDate(scope, getDurationStartDateStandardDateName(scope));
        if (start == null)
        {
            return null;
        }
        else
        {
            // All-day starts are adjusted by DateUtil rather than used as raw instants.
            return DateUtil.getDateAdjustedForAllDay(start);
        }
    }

    @Override
    final protected Date getDurationEndDate(Scope scope)
    {
        // Ends get DateUtil's duration-specific adjustment, which differs from the start's.
        UTCDisplayDate end = getStandardEntryDate(scope, getDurationEndDateStandardDateName(scope));
        if (end == null)
        {
            return null;
        }
        else
        {
            // The adjustment is taken from the all-day flag of the same cached date.
            return DateUtil.getEndDateForDurationAdjustedForAllDay(end);
        }
    }

    /**
     * Gets the name of the standard date we'd like to use for the start of the duration. This is provided using the
     * <code>start_date_name</code> attribute.
     * 
     * @return the name of the date or null.
     */
    protected String getDurationStartDateStandardDateName(Scope scope)
    {
        return getAttributeValue(ATTR_DURATION_START_STANDARD_DATE_NAME, scope, null);
    }

    /**
     * Gets the name of the standard date we'd like to use for the end of the duration. This is provided using the
     * <code>end_date_name</code> attribute.
     * 
     * @return the name of the date or null.
     */
    protected String getDurationEndDateStandardDateName(Scope scope)
    {
        return getAttributeValue(ATTR_DURATION_END_STANDARD_DATE_NAME, scope, null);
    }

    /**
     * Gets the current standard date, also utilizing caching to make it faster.
     * 
     * @param scope
     * @param name
     * @return the date or null.
     */
    protected UTCDisplayDate getStandardEntryDate(Scope scope, String name)
    {
        // A null name skips the lookup, so nothing is cached under a "null" name.
        if (name == null)
        {
            return null;
        }
        else
        {
            Entry currentEntry = scope.getCurrentEntry();
            if (currentEntry == null)
            {
                return null;
            }
            else
            {
                return EntryStandardDate.getOrLoadStandardEntryDate(this, name, scope, currentEntry);
            }
        }
    }
}
