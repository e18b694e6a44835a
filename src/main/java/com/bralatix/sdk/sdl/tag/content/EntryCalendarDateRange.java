package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Checks the ability to get a non-null UTC calendar date range of the current entry.
 * <p>The attribute <code>ical</code> selects whether the date range is computed for iCal output.
 * <p> When a date range is found, sets these variables in the scope:
 * <p> entry.calendar.daterange.allday : Whether the date range is all day.
 * <p> entry.calendar.daterange.startdate : The start of the date range.
 * <p> entry.calendar.daterange.enddate : The end of the date range (none when it has no end).
 * <p> entry.calendar.daterange.fullsingleday : Whether the date range covers a full single day.
 * <p> entry.calendar.daterange.withinsingleday : Whether the date range lies within a single day.
 * @see UTCCalendarDateRange
 */
public final class EntryCalendarDateRange extends BooleanScopeTag
{
	private static final String	VAR_NAME_ALLDAY				= "entry.calendar.daterange.allday";
	private static final String	VAR_NAME_START				= "entry.calendar.daterange.startdate";
	private static final String	VAR_NAME_END				= "entry.calendar.daterange.enddate";
	private static final String	VAR_NAME_FULL_SINGLE_DAY	= "entry.calendar.daterange.fullsingleday";
	private static final String	VAR_NAME_WITHIN_SINGLE_DAY	= "entry.calendar.daterange.withinsingleday";

	public static final String	ATTR_ICAL					= "ical";

	/**
	 * Start and end hold the start and the end of the range.
	 */
	public static final void setCurrentUTCCalendarDateRange(Scope scope, UTCCalendarDateRange calendarDateRange)
	{
		scope.setVariable(VAR_NAME_ALLDAY, calendarDateRange.isAllDay());
		scope.setVariable(VAR_NAME_START, calendarDateRange.getStart());
		scope.setVariable(VAR_NAME_END, calendarDateRange.getEnd());
		scope.setVariable(VAR_NAME_FULL_SINGLE_DAY, calendarDateRange.isFullSingleDay());
		scope.setVariable(VAR_NAME_WITHIN_SINGLE_DAY, calendarDateRange.isWithinSingleDay());
	}
	
	private static final boolean isIcalByAttributes(Tag tag, Scope scope)
	{
		// An absent or unparsable ical attribute means false.
		return NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_ICAL, scope, null), false);
	}
	
	public EntryCalendarDateRange(Configuration configuration)
	{
		super(configuration);
	}

	/**
	 * Sets the date range variables only when it returns true; with no entry or no range, earlier
	 * values stay in scope and nothing is logged.
	 */
	@Override
	public boolean isTrue(Scope scope)
	{
		final Entry currentEntry = scope.getCurrentEntry();
		
		if(currentEntry == null)
		{
			return false;
		}
		
		final UTCCalendarDateRange calendarDateRange = currentEntry.getCalendarDateRange(isForIcal(scope));
		if(calendarDateRange == null)
		{
			return false;
		}
		setCurrentUTCCalendarDateRange(scope, calendarDateRange);
		return true;
	}

	private boolean isForIcal(Scope scope)
	{
		return isIcalByAttributes(this, scope);
	}
}
