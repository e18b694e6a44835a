/*
 * Supplies the two dates that the parent date-difference field works with, reading each one from
 * an entry's standard dates by a configured name. The constructor requires both start_date_name
 * and end_date_name to be non-blank. getStartDate and getEndDate each resolve their name to a date
 * type for the given entry before fetching the date.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;

/**
 * EntryField which represents the difference between two StandardDates for an Entry.
 *
 */
public final class EntryStandardDatesDifferenceEntryField extends EntryDatesDifferenceEntryField
{
    // property constants
    private static final String PROP_NAME_START_STANDARD_DATE_NAME = "start_date_name";
    private static final String PROP_NAME_END_STANDARD_DATE_NAME = "end_date_name";

    // private and final fields
    private final String startDateName;
    private final String endDateName;


    // ***** init *****


    public EntryStandardDatesDifferenceEntryField(Configuration configuration)
    {
        super(configuration);

        this.startDateName = getRequiredNonBlankProperty(configuration,
            PROP_NAME_START_STANDARD_DATE_NAME);
        this.endDateName = getRequiredNonBlankProperty(configuration,
            PROP_NAME_END_STANDARD_DATE_NAME);
    }

    // ***** values *****


    @Override
    protected final UTCDisplayDate getStartDate(Entry entry)
    {
        // The name is resolved against the entry on every call rather than once in the
        // constructor, because the resolution takes the entry as well as the name.
        return entry.getStandardDate(Entry.getDateType(entry, startDateName));
    }


    @Override
    protected final UTCDisplayDate getEndDate(Entry entry)
    {
        return entry.getStandardDate(Entry.getDateType(entry, endDateName));
    }
}
