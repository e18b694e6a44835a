package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.tag.content.EntryDiffsStandardDate;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import java.util.function.Function;

/**
 * EntryField which operates on a single StandardDate for an Entry.
 *
 * The property date_name identifies the StandardDate (e.g., createdDate, assignedDate, etc).
 *
 */
public final class EntryStandardDateEntryField extends EntryField
{
    /**
     * Configuration key naming which date this field reads; it must be present and non-blank or
     * construction fails.
     */
    static final String PROP_NAME_STANDARD_DATE_NAME = "date_name";

    // private and final fields
    private final String dateName;


    public EntryStandardDateEntryField(Configuration configuration)
    {
        super(configuration);

        this.dateName = getRequiredNonBlankProperty(configuration, PROP_NAME_STANDARD_DATE_NAME);
    }

    // abstract methods defined in concrete fields

    @Override
    public final boolean supportsMultipleValues()
    {
        return false;
    }


    // ***** supports *****


    @Override
    protected boolean supportsDifference()
    {
        // implement a simpler check based on the configured date name
        boolean rval = super.supportsDifference();
        if (!rval) {
            // check if the date is known
            EntryClass entryClass = getRequiredEntryClass();
            DateType dateType;
            // A custom date type defined on the entry class takes precedence over a standard
            // intrinsic date of the same name.
            if (entryClass != null && (dateType = entryClass.getCustomDateType(dateName)) != null) {
                // The difference is supported only when the configured date can be authored.
                rval = dateType.canBeAuthored();

            } else if ((dateType = Entry.StandardIntrinsicDateType.fromString(dateName, null)) != null) {
                rval = dateType.canBeAuthored();
            }
        }

        return rval;
    }


    // ***** values *****


    @Override
    public final ValueSet<UTCDisplayDate> getValues(Entry entry)
    {
        return createDefaultValueSetForUTCDisplayDate(getUTCDisplayDate(entry));
    }


    @Override
    protected ValueDifferences<UTCDisplayDate> getSupportedDifferences(
        Entry currentEntry,
        Entry previousEntry)
    {
        return getDefaultSupportedDifferences(getValues(currentEntry), getValues(previousEntry));
    }


    // ***** searching *****


    @Override
    public final SearchValue<?> getFilterSearchTermValue(
        Context context,
        String filterSearchTermValueText)
    {
        SearchValue<?> searchValue;

        // check if the text is a number
        long rawDateValue = NativeTypeConversion.stringToLong(filterSearchTermValueText,
            Long.MIN_VALUE);

        // Long.MIN_VALUE is the parse-failure marker, so a literal "-9223372036854775808" is also
        // treated as non-numeric text.
        if (rawDateValue == Long.MIN_VALUE) {
            // the text is not a number
            searchValue = createSimpleStringSearchValue(filterSearchTermValueText);

        } else {
            // the text is a number
            UTCDisplayDate dateValue = SimplestUTCDisplayDate.createDefaultInstance(rawDateValue);
            searchValue = new UTCDisplayDateValue(dateValue);
        }

        return searchValue;
    }


    // ***** other *****

    /**
     * Gets the name of the StandardDate this field uses.
     *
     * @return StandardDate name
     */
    public final String getStandardDateName()
    {
        return dateName;
    }

    /**
     * Gets the UTCDisplayDate value for the specified entry.
     *
     * @param entry entry
     * @return UTCDisplayDate value
     */
    public final UTCDisplayDate getUTCDisplayDate(Entry entry)
    {
        // The date type is resolved per entry, so the same name can map to a different type on
        // each entry.
        return entry.getStandardDate(Entry.getDateType(entry, getStandardDateName()));
    }


    // ***** difference *****


    @Override
    protected final Difference getSupportedDifference(
        Entry currentEntry,
        Entry previousEntry,
        Function<UTCDisplayDate, String> dateFormatter,
        GetProperty props)
    {
        // The configured name is passed straight through; the diff helper resolves it itself.
        return EntryDiffsStandardDate.getStandardDateDifference(currentEntry, previousEntry,
            dateFormatter, dateName);
    }
}
