package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.DateDifferenceDuration;

import java.util.Date;

/**
 * Tag that measures a duration between two standard dates of the current entry, each picked by a
 * date type name read from the start_date_name and end_date_name attributes.
 */
public class EntryStandardDateDifferenceDuration extends DateDifferenceDuration {

    private static final String ATTR_DURATION_START_STANDARD_DATE_NAME = "start_date_name";
    private static final String ATTR_DURATION_END_STANDARD_DATE_NAME = "end_date_name";

    @Override
    protected final Date getDurationStartDate(Scope scope) {
        return getEntryDate(scope, getDurationStartDateStandardDateName(scope));
    }

    @Override
    protected final Date getDurationEndDate(Scope scope) {
        return getEntryDate(scope, getDurationEndDateStandardDateName(scope));
    }

    /**
     * @return The name of the {@link StandardDateType} of the duration start date
     */
    protected String getDurationStartDateStandardDateName(Scope scope) {
        return getAttributeValue(ATTR_DURATION_START_STANDARD_DATE_NAME, scope);
    }

    /**
     * @return The name of the {@link StandardDateType} of the duration end date
     */
    protected String getDurationEndDateStandardDateName(Scope scope) {
        return getAttributeValue(ATTR_DURATION_END_STANDARD_DATE_NAME, scope);
    }

    /**
     * Looks up the standard date of the current entry whose date type
     * has the given name.
     * @return The computed {@link UTCDisplayDate}'s {@link Date} or null
     * if the lookup should fail.
     */
    protected final Date getEntryDate(Scope scope, String dateTypeName) {
        // Without a current entry there is nothing to look up, so a warning is logged and null is
        // returned instead of throwing.
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        // An entry that lacks the named standard date yields null here, which this method passes
        // on rather than substituting another date.
        UTCDisplayDate date = entry.getStandardDate(Entry.getDateType(entry, dateTypeName));
        if (date == null) {
            return null;
        }
        return date.getAdjustedDate();
    }

}
