package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Evaluate to true if the current entry has a calendar date range, and set
 * its scoped variables; otherwise evaluate to false.
 * <p>
 * The <code>ical</code> attribute selects whether the date range is requested
 * in its iCal form.
 */
public final class EntryCalendarDateRange extends BooleanScopeTag
{
	private static final String VAR_FOR_ALLDAY = "entry.calendar.daterange.allday";
	private static final String VAR_FOR_START = "entry.calendar.daterange.startdate";
	private static final String VAR_FOR_END = "entry.calendar.daterange.enddate";
	private static final String VAR_FOR_FULL_SINGLE_DAY = "entry.calendar.daterange.fullsingleday";
	
	protected static final String ATTR_ICAL = "ical";

	public EntryCalendarDateRange(Configuration config)
	{
		super(config);
	}

	/**
	 * Start and end get the start and the end of the range.
	 */
	private static final void setCurrentUTCCalendarDateRange(Scope scope, UTCCalendarDateRange dateRange)
	{
		scope.setVariable(VAR_FOR_ALLDAY, dateRange.isAllDay());
		scope.setVariable(VAR_FOR_START, dateRange.getStart());
		scope.setVariable(VAR_FOR_END, dateRange.getEnd());
		scope.setVariable(VAR_FOR_FULL_SINGLE_DAY, dateRange.isFullSingleDay());
	}
	
	@Override
	public boolean isTrue(Scope scope)
	{
		Entry currentEntry = scope.getCurrentEntry();
		if (currentEntry == null)
			return false;
		// The ical attribute, which defaults to false, chooses which form of the range the entry
		// returns.
		UTCCalendarDateRange dateRange = currentEntry.getCalendarDateRange(isForIcal(scope));
		if (dateRange == null)
			return false;
		setCurrentUTCCalendarDateRange(scope, dateRange);
		return true;
	}
	
	protected boolean isForIcal(Scope scope)
	{
		return isIcalByAttributes(this, scope);
	}

	protected final static boolean isIcalByAttributes(Tag tag, Scope scope) {
		// When the attribute is missing or cannot be read as a boolean, the result is false.
		return NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_ICAL, scope, null), false);
	}
}
