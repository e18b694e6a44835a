/*
 * A boolean tag that compares one part of the calendar date range of an entry's current and
 * previous versions. The configuration property "property" selects the part: "allday", "startdate"
 * or "enddate". A missing or unknown value gives a null difference, which makes the base tag
 * evaluate to false. Start and end dates are rendered with the tag's date formatter, using options
 * that skip the time format for all-day dates.
 */
package com.bralatix.sdk.sdl.tag.content;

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

/**
 * Determines a difference for the calendar date range of the current entry
 * version and the previous version of the entry.
 */
public final class EntryDiffsCalendarDateRange extends EntryDiffsTag {
	/**
	 * Configuration key naming which part of the range to compare.
	 */
	private static final String PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY = "property";

	public static final Difference getCalendarDateRangeDifference(final Entry current,
			final Entry previous,
			final Function<UTCDisplayDate, String> dateFormatter,
			final String rangeProperty) {
		// Returning null before loading the ranges avoids reading either version when nothing is
		// selected.
		if (rangeProperty == null)
			return null;
		final UTCCalendarDateRange oldvalue = previous.getCalendarDateRange(false);
		final UTCCalendarDateRange newvalue = current.getCalendarDateRange(false);
		final Difference difference;
		// The match is exact and case-sensitive, so "StartDate" reaches the default branch and
		// yields null.
		switch (rangeProperty) {
			case "allday": {
				difference = Diff.computeUTCCalendarDateRangeAllDayDiff(oldvalue, newvalue);
				break;
			}
			case "startdate": {
				difference = Diff.computeUTCCalendarDateRangeStartDateDiff(oldvalue, newvalue, dateFormatter);
				break;
			}
			case "enddate": {
				difference = Diff.computeUTCCalendarDateRangeEndDateDiff(oldvalue, newvalue, dateFormatter);
				break;
			}
			default: {
				difference = null;
				break;
			}
		}
		return difference;
	}

	@Override
	protected final Difference getDifference(final Scope scope, final Entry current, final Entry previous) {
		return getCalendarDateRangeDifference(current, previous,
			getSdlTagDateFormatter(scope),
			SimpleProperties.loadString(getConfiguration(), PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY, (String) null));
	}

	/**
	 * Overrides only the all-day setting, so all-day start and end dates are formatted without a
	 * time part.
	 */
	@Override
	protected final UTCDisplayDateFormats.Options getUTCDisplayDateFormattingOptions(final Scope scope) {
		return new Tag.DefaultSDLTagUTCDisplayDateFormatOptions(scope) {
			@Override
			public final boolean skipTimeFormatWithDateFormatForAllDayDate() {
				return true;
			}
		};
	}
}
