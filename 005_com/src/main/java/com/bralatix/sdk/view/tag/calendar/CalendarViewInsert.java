/*
 * Plots the current entry on a calendar view that is shared through a global scope variable named
 * after the tag's name attribute. eval gets or creates that view, works out the entry's date
 * range, wraps it in an event with a sort priority from the entry class configuration, and inserts
 * it. The range comes from the tag's start and end attributes when start or starttime is set, and
 * from the entry itself otherwise. Other tags can reach the same view through getCalendarView with
 * the same name attribute.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class CalendarViewInsert extends Tag
{

	/**
	 * With no name attribute the global variable is "_calendar_default", so unnamed tags all share
	 * one view.
	 */
	public static final String VAR_PREFIX = "_calendar_";
	public static final String DEFAULT_NAME = "default";

	public static final String ATTR_NAME = "name";
	public static final String ATTR_ALLDAY = "allday";
	public static final String ATTR_START = "start";
	public static final String ATTR_END = "end";
	public static final String ATTR_STARTTIME = "starttime";
	public static final String ATTR_ENDTIME = "endtime";

	/**
	 * Returns the variable name for a CalendarViewInsert tag
	 */
	private static final String getCalendarViewVariableName(Tag tag, Scope scope)
	{
		return VAR_PREFIX + tag.getAttributeValue(ATTR_NAME, scope, DEFAULT_NAME);
	}

	/**
	 * With create false this may return null. With create true a missing view is made and stored
	 * as a global, so later tags with the same name add to it.
	 */
	public static final CalendarView<EntryCalendarEvent> getCalendarView(Tag tag, Scope scope, boolean create)
	{
		String name = getCalendarViewVariableName(tag, scope);
		@SuppressWarnings("unchecked")
		CalendarView<EntryCalendarEvent> ret = (CalendarView<EntryCalendarEvent>) scope.getGlobalVariable(name,
				CalendarView.class);
		if (ret == null && create)
		{
			ret = new CalendarView<EntryCalendarEvent>();
			scope.setGlobalVariable(name, ret);
		}
		return ret;
	}

	/**
	 * Reads the "date" attribute as epoch millis. A missing attribute, or a value that converts to
	 * a negative number, gives null.
	 */
	public static final ZonedDateTime getDate(Tag tag, Scope scope)
	{
		String dateMillisStr = tag.getAttributeValue("date", scope);
		if (dateMillisStr == null)
		{
			return null;
		}
		long dateMillis = NativeTypeConversion.string2long(dateMillisStr, -1);
		if (dateMillis < 0)
		{
			return null;
		}
		// Midnight of the given millis, in the thread's zone.
		return Instant.ofEpochMilli(dateMillis).atZone(ThreadLocalData.getZoneId()).truncatedTo(ChronoUnit.DAYS);
	}

	/**
	 * Returns the millis given by the time attribute if it is set, otherwise the entry property named by the date
	 * attribute; -1 if neither yields a date.
	 * 
	 * @param attr
	 *          the attribute which represent the start/end date
	 * @param attrtime
	 *          the attribute which represent the start/end time
	 */

	public final long getDate(String attr, String attrtime, Scope scope, Entry entry)
	{
		// A time attribute holds raw millis and takes precedence. For example, starttime="0" is
		// used as is, because only negative results fall through to the date attribute.
		long time = NativeTypeConversion.string2long(getAttributeValue(attrtime, scope), -1);
		if (time >= 0)
		{
			return time;
		}
		// Otherwise the date attribute names an entry property that holds the millis. A missing
		// attribute or property yields -1.
		String key = getAttributeValue(attr, scope);
		if (key == null)
		{
			return -1;
		}
		return entry.getProperties().getLongProperty(key, -1);
	}

	/**
	 * An end of -1 means no end was found and forces all-day. Otherwise key names a boolean entry
	 * property, which defaults to false.
	 */
	public final static boolean isAllDay(String key, Entry entry, long endDate)
	{
		if (endDate == -1)
		{
			return true;
		}
		return entry.getProperties().getBooleanProperty(key, false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		// Passing true means the first insert under a given name creates the view.
		CalendarView<EntryCalendarEvent> calendar = getCalendarView(this, scope, true);
		Entry entry = scope.getCurrentEntry();
		UTCCalendarDateRange range = getRange(scope, entry);
		if (range == null)
		{
			// An entry without a range is only logged and is left off the calendar.
			Debug.logWarning("Tried to plot " + entry.getTractionId() + " on the calendar, but it had no date range.");
			return;
		}
		// Sort priority falls back to Integer.MAX_VALUE when the entry class configuration has no
		// "calendar_sort_priority".
		EntryCalendarEvent event = new EntryCalendarEvent(range.asInterval(), entry, range.isAllDay(),
				SimpleProperties.loadInt(entry.getEntryClass().getConfiguration(), "calendar_sort_priority", Integer.MAX_VALUE));
		calendar.insertEvent(event);
	}

	protected UTCCalendarDateRange getRange(Scope scope, Entry entry)
	{
		UTCCalendarDateRange fromAttrs = getRangeFromAttrs(scope, entry);
		if (fromAttrs != null)
		{
			return fromAttrs;
		}
		return entry.getCalendarDateRange(false);
	}

	protected final UTCCalendarDateRange getRangeFromAttrs(Scope scope, Entry entry)
	{
		// Either start or starttime must be non-blank; either one alone is enough to build a range
		// from attributes.
		if (getAttributeValueTrimmedOrNull(ATTR_START, scope) == null
				&& getAttributeValueTrimmedOrNull(ATTR_STARTTIME, scope) == null)
		{
			// Does not contain the start (time) attribute
			return null;
		}
		long start = getDate(ATTR_START, ATTR_STARTTIME, scope, entry);
		long end = getDate(ATTR_END, ATTR_ENDTIME, scope, entry);

		String allday = getAttributeValue(ATTR_ALLDAY, scope);
		// Passes end so that a missing end date makes the range all-day.
		boolean isAllDay = isAllDay(allday, entry, end);

		// Build the date range
		Date startDate = new Date(start);
		Date endDate = new Date(end);

		// The last argument is true only when the range is all-day and start equals end, for
		// example when both attributes resolve to the same millis.
		UTCCalendarDateRange range = DateUtil.createDefaultCalendarDateRange(startDate, endDate, isAllDay, isAllDay
				&& startDate.equals(endDate) ? true : false);
		return range;
	}

	protected boolean isForIcal(Scope scope)
	{
		// The ical attribute defaults to false when absent.
		return NativeTypeConversion.stringToBoolean(getAttributeValue("ical", scope), false);
	}
}
