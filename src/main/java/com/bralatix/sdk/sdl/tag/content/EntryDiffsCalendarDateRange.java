package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.UTCDisplayDateFormats;

import java.util.function.Function;

public final class EntryDiffsCalendarDateRange extends EntryDiffsTag {
	
	/**
	 * Compares one part of the calendar date range named by propName: "allday", "startdate" or
	 * "enddate". Any other name, including null, gives null, which the base tag treats as no diff.
	 * A null propName is handled like any other unknown name.
	 */
	public static final Difference getCalendarDateRangeDifference(Entry currentVersion,
			Entry previousVersion, Function<UTCDisplayDate,String> formatter, String propName) {
		
		// The same false flag is passed for both versions so the two ranges are built alike.
		UTCCalendarDateRange oldvalue = previousVersion.getCalendarDateRange(false);
		UTCCalendarDateRange newvalue = currentVersion.getCalendarDateRange(false);
		
		Difference diff;
		switch (propName == null ? "" : propName) {
			case "allday":
				diff = Diff.computeUTCCalendarDateRangeAllDayDiff(oldvalue, newvalue);
				break;
			case "startdate":
				diff = Diff.computeUTCCalendarDateRangeStartDateDiff(oldvalue, newvalue, formatter);
				break;
			case "enddate":
				diff = Diff.computeUTCCalendarDateRangeEndDateDiff(oldvalue, newvalue, formatter);
				break;
			default:
				diff = null;
		}
		
		return diff;
	}
	/**
	 * Configuration property that picks which part of the range to compare.
	 */
	private static final String PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY = "property";
	public EntryDiffsCalendarDateRange(Configuration config) {
		super(config);
	}
	@Override
	protected final Difference getDifference(Scope scope, Entry currentVersion, Entry previousVersion) {
		// With no configured property, null is passed to getCalendarDateRangeDifference.
		return getCalendarDateRangeDifference(currentVersion, previousVersion, getSdlTagDateFormatter(scope), 
				SimpleProperties.loadString(getConfiguration(), PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY, null));
	}
	@Override
	protected final UTCDisplayDateFormats.Options getUTCDisplayDateFormattingOptions(Scope scope) {
		// All-day dates are formatted without a time part.
		return new Tag.DefaultSDLTagUTCDisplayDateFormatOptions(scope) {
			@Override
			public final boolean skipTimeFormatWithDateFormatForAllDayDate() {return true;}
		};
	}
	
}
