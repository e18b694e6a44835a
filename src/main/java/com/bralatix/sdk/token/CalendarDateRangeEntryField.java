/*
 * Exposes one aspect of an entry's calendar date range, chosen by the
 * "calendar_date_range_property" configuration. The aspect can be a flag, the start, the end, the
 * whole span or a completion state. The name is checked once at construction and then drives three
 * switches: value extraction, search-term parsing, and the name handed to
 * EntryDiffsCalendarDateRange for differences. Entries that fail matchesRequiredType, or have no
 * range, yield null values.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.tag.content.EntryDiffsCalendarDateRange;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import java.util.function.Function;

public final class CalendarDateRangeEntryField extends EntryField
{
    private static final String PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY = "calendar_date_range_property";

    private static final String PROPERTY_SPAN = "span";
    private static final String PROPERTY_COMPLETE = "complete";
    private static final String PROPERTY_IN_PROGRESS = "in_progress";
    private static final String PROPERTY_INCOMPLETE = "incomplete";

    /**
     * Accepts only the eight listed names and throws ConfigurationException for anything else. A
     * typo such as "start_date" therefore fails construction instead of producing null values
     * later.
     */
    private static final String loadRangeProperty(Configuration configuration)
    {
        String rangeProperty = getRequiredNonBlankProperty(configuration, PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY);

        // Four names are string literals and four are constants, and all are matched by equals.
        // The same spellings must also appear in getCalendarDateRangeProperty(Entry) and
        // getFilterSearchTermValue.
        switch (rangeProperty)
        {
            case "allday":
            case "startdate":
            case "enddate":
            case "fullsingleday":
            case PROPERTY_SPAN:
            case PROPERTY_COMPLETE:
            case PROPERTY_IN_PROGRESS:
            case PROPERTY_INCOMPLETE:
                return rangeProperty;
        }
        throw new ConfigurationException("Unrecognized " + PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY + " value '" + rangeProperty + "'.");
    }

    private final String rangeProperty;

    public CalendarDateRangeEntryField(Configuration configuration)
    {
        super(configuration);

        this.rangeProperty = loadRangeProperty(configuration);
    }

    @Override
    public final ValueSet<?> getValues(Entry entry)
    {
        // The value's runtime type depends on rangeProperty. It is a Boolean for the flags and
        // completion states, whatever getStart or getEnd returns for the dates, or the range
        // itself for span.
        return createDefaultValueSetForObject(getCalendarDateRangeProperty(entry));
    }

    @Override
    protected ValueDifferences<Object> getSupportedDifferences(Entry entry, Entry compareToEntry)
    {
        return getDefaultSupportedDifferences(getValues(entry), getValues(compareToEntry));
    }

    /**
     * The completion states are computed against entry.getContext(), so the same range can map to
     * different booleans under different contexts.
     */
    private final Object getCalendarDateRangeProperty(Entry entry)
    {
        UTCCalendarDateRange range = getCalendarDateRange(entry);
        if (range == null)
        {
            return null;
        }

        Object value;
        switch (rangeProperty)
        {
            case "allday":
                value = Boolean.valueOf(range.isAllDay());
                break;
            case "startdate":
                value = range.getStart();
                break;
            case "enddate":
                value = range.getEnd();
                break;
            case "fullsingleday":
                value = Boolean.valueOf(range.isFullSingleDay());
                break;
            case PROPERTY_SPAN:
                value = range;
                break;
            case PROPERTY_COMPLETE:
                value = Boolean.valueOf(range.isComplete(entry.getContext()));
                break;
            case PROPERTY_IN_PROGRESS:
                value = Boolean.valueOf(range.isInProgress(entry.getContext()));
                break;
            case PROPERTY_INCOMPLETE:
                value = Boolean.valueOf(range.isIncomplete(entry.getContext()));
                break;
            // Cannot be reached once the constructor has checked the name; it only keeps value
            // assigned for the compiler.
            default:
                value = null;
                break;
        }
        return value;
    }

    public final UTCCalendarDateRange getCalendarDateRange(Entry entry)
    {
        // Entries of other types report no range, which makes every property of theirs null.
        if (!matchesRequiredType(entry))
        {
            return null;
        }
        return entry.getCalendarDateRange(false);
    }

    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValue)
    {
        SearchValue<?> value;
        switch (rangeProperty)
        {
            case "fullsingleday":
            case "allday":
            case PROPERTY_COMPLETE:
            case PROPERTY_IN_PROGRESS:
            case PROPERTY_INCOMPLETE:
                // Every boolean property parses the term with false as the conversion default.
                // There is no blank check here, unlike the attachment field.
                value = new BooleanValue(NativeTypeConversion.stringToBoolean(filterSearchTermValue, false));
                break;
            case "startdate":
            case "enddate":
                value = getFilterSearchTermDateValue(context, filterSearchTermValue);
                break;
            case PROPERTY_SPAN:
            default:
                // The whole span has no parsed form, so it is searched by plain text, as is any
                // unlisted name.
                value = createSimpleStringSearchValue(filterSearchTermValue);
                break;
        }
        return value;
    }

    private final SearchValue<?> getFilterSearchTermDateValue(Context context, String filterSearchTermValue)
    {
        // Long.MIN_VALUE marks a failed parse. Unlike the attachment field, zero and negative
        // numbers are accepted, so "0" yields a date built from raw value 0.
        long rawDate = NativeTypeConversion.stringToLong(filterSearchTermValue, Long.MIN_VALUE);
        if (rawDate == Long.MIN_VALUE)
        {
            return createSimpleStringSearchValue(filterSearchTermValue);
        }

        return new UTCDisplayDateValue(SimplestUTCDisplayDate.createDefaultInstance(rawDate));
    }

    /**
     * props is not used. The configured property name goes to EntryDiffsCalendarDateRange, which
     * decides how the two entries' ranges compare.
     */
    @Override
    protected final Difference getSupportedDifference(Entry entry, Entry compareToEntry, Function<UTCDisplayDate, String> formattedDateString, GetProperty props)
    {
        return EntryDiffsCalendarDateRange.getCalendarDateRangeDifference(entry, compareToEntry, formattedDateString, getCalendarDateRangeProperty());
    }

    /**
     * This public no-argument overload returns the configured name. The private overload taking an
     * Entry returns the extracted value instead.
     */
    public final String getCalendarDateRangeProperty()
    {
        return rangeProperty;
    }
}
