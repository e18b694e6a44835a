/*
 * Exposes one configured aspect of an entry's calendar date range as a token field: a flag, a
 * start or end date, the whole range, or a completion state computed with the entry's context.
 * validateConfiguration accepts only eight property names, and setConfiguration stores the chosen
 * one. getValues, the search parsing and the difference methods each switch on that stored name.
 * Entries that fail matchesRequiredType, or that have no range, produce no value.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.tag.content.EntryDiffsCalendarDateRange;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import java.io.PrintWriter;
import java.util.function.Function;

/**
 * Token {@link EntryField} which provides access to various properties of the
 * Calendar Date Range {@link Entry} values.
 * 
 */
public final class CalendarDateRangeEntryField extends EntryField {
	
	private static final String PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY = "calendar_date_range_property";
	
	private static final String PROPERTY_SPAN = "span";
	
	private static final String PROPERTY_COMPLETE = "complete";
	
	private static final String PROPERTY_IN_PROGRESS = "in_progress";
	
	private static final String PROPERTY_INCOMPLETE = "incomplete";
	
	/**
	 * Holds the configured property name. An empty string, the fallback when the property is
	 * absent, matches no case, so values become null and search terms stay strings.
	 */
	private volatile String rangeProperty;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream) {
		
		if (requireNonEmptyProperty(PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY, testConfig, errorStream)) {
			return true;
		}
		
		final String testRangeProperty = testConfig.getProperty(PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY);
		
		// The presence check above has already returned for a missing value, so the string
		// switched on here is non-empty. Any name outside the eight listed is reported, and true
		// is returned to flag the problem.
		switch(testRangeProperty) {
		case "allday":
		case "startdate":
		case "enddate":
		case "fullsingleday":
		case PROPERTY_SPAN:
		case PROPERTY_COMPLETE:
		case PROPERTY_IN_PROGRESS:
		case PROPERTY_INCOMPLETE:
			return false;
		
		default:
			
			errorStream.println("Unrecognized calendar_date_range_property value '" + testRangeProperty + "'.");
			return true;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setConfiguration(Configuration config) {
		
		super.setConfiguration(config);
		
		rangeProperty = SimpleProperties.loadString(getConfiguration(), PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY, "");
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public final ValueSet<? extends Object> getValues(Entry entry) {
		return createDefaultValueSetForObject(getCalendarDateRangeProperty(entry));
	}
	
	@Override
	protected ValueDifferences<Object> getSupportedDifferences(Entry current, Entry previous) {
		
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}
	
	/**
	 * @return the configured property of the entry's calendar date range, or null if there is none.
	 */
	private final Object getCalendarDateRangeProperty(Entry entry) {
		
		final UTCCalendarDateRange range = getCalendarDateRange(entry);
		// No range means no value; the default value set is then built from null.
		if (range == null) {
			return null;
		}
			
		// There is no default branch, so a name not listed drops out of the switch and reaches the
		// null return below.
		switch(rangeProperty) {
		case "allday":
			return range.isAllDay();
			
		case "startdate":
			return range.getStart();
			
		case "enddate":
			return range.getEnd();
			
		case "fullsingleday":
			return range.isFullSingleDay();
		
		case PROPERTY_SPAN:
			return range;
		
		case PROPERTY_COMPLETE:
			// The three completion states are computed with the entry's own context passed in.
			return range.isComplete(entry.getContext());
		
		case PROPERTY_IN_PROGRESS:
			return range.isInProgress(entry.getContext());
			
		case PROPERTY_INCOMPLETE:
			return range.isIncomplete(entry.getContext());
		}
		
		return null;
	}
	
	/**
	 * Provides access to the {@link UTCCalendarDateRange} value of the given {@link Entry}.
	 * 
	 * @param entry the Entry being rendered
	 * 
	 * @return entry.getCalendarDateRange(false) if the entry matches the required type, else null.
	 */
	public final UTCCalendarDateRange getCalendarDateRange(Entry entry) {
		
		if (matchesRequiredType(entry)) {
			
			return entry.getCalendarDateRange(false);
		
		} else {
			return null;
		}
	}

	@Override
	public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
		
		// Boolean-valued properties parse the search text with false as the fallback, and date
		// properties go through numeric date parsing. Span, or any other name, is matched as plain
		// text.
		switch (rangeProperty) {
        case "fullsingleday":
        case "allday":
        case PROPERTY_COMPLETE:
        case PROPERTY_IN_PROGRESS:
        case PROPERTY_INCOMPLETE:
        	
            return new BooleanValue(NativeTypeConversion.stringToBoolean(filterSearchTermValueText, false));
            
        case "startdate":
        case "enddate":
        	
            return getFilterSearchTermDateValue(context, filterSearchTermValueText);
        }
		
		return createSimpleStringSearchValue(filterSearchTermValueText);
	}
	
	private final SearchValue<?> getFilterSearchTermDateValue(Context context, String filterSearchTermValueText) {
		
		final long rawDateValue = NativeTypeConversion.stringToLong(filterSearchTermValueText, Long.MIN_VALUE);
		// Long.MIN_VALUE marks a failed parse, so "abc" becomes a string search value. Any number
		// that parses, including zero or a negative one, becomes a display date.
		if (rawDateValue == Long.MIN_VALUE) {
			return createSimpleStringSearchValue(filterSearchTermValueText);
		
		} else {
			return new UTCDisplayDateValue(SimplestUTCDisplayDate.createDefaultInstance(rawDateValue));
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected final Difference getSupportedDifference(Entry current, Entry previous, Function<UTCDisplayDate, String> dateFormatter, GetProperty props) {
		
		// EntryDiffsCalendarDateRange computes the difference from both entries and the configured
		// property name, formatting dates with the supplied formatter.
		return EntryDiffsCalendarDateRange.getCalendarDateRangeDifference(current, previous, dateFormatter, getCalendarDateRangeProperty());
	}
	
	public final String getCalendarDateRangeProperty() {
		return rangeProperty;
	}
	
}
