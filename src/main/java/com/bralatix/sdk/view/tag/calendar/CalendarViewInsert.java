package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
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

/**
 * Template tag that puts the current entry on a named calendar stored as a global variable,
 * creating that calendar the first time it is used.
 */
public class CalendarViewInsert extends Tag {
	public static final String VAR_PREFIX = "_calendar_";
	public static final String DEFAULT_NAME = "default";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_ALLDAY = "allday";
	public static final String ATTR_START = "start";
	public static final String ATTR_END = "end";
	public static final String ATTR_STARTTIME = "starttime";
	public static final String ATTR_ENDTIME = "endtime";
	
	private static final String getCalendarViewVariableName(final Tag tag, final Scope scope) {
		// Tags with the same name attribute share one calendar; tags without one share the
		// variable named by VAR_PREFIX plus DEFAULT_NAME.
		return VAR_PREFIX + tag.getAttributeValue(ATTR_NAME, scope, DEFAULT_NAME);
	}

	/**
	 * Gets the CalendarView object stored as a global variable.
	 * 
	 * @param tag
	 *            the tag whose name attribute selects the calendar.
	 * @param scope
	 *            the scope for reading the name and storing the object.
	 * @param create
	 *            true if a new calendar should be created and stored when none exists.
	 * @return the previously cached calendar, if any. Otherwise, a new
	 *         CalendarView if create is true, or null.
	 */
	public static final CalendarView<EntryCalendarEvent> getCalendarView(final Tag tag, final Scope scope, final boolean create) {
		final String name = getCalendarViewVariableName(tag, scope);
		CalendarView<EntryCalendarEvent> ret = scope.getGlobalVariable(name, CalendarView.class);
		if (null == ret && create) {
			ret = new CalendarView<EntryCalendarEvent>();
			scope.setGlobalVariable(name, ret);
		}
		return ret;
	}

	/**
	 * Reads the "date" attribute as epoch milliseconds and returns midnight of that instant in the
	 * thread's zone. It returns null when the attribute is missing, unparsable or negative.
	 */
	public static final ZonedDateTime getDate(final Tag tag, final Scope scope) {
		String dateMillisStr = tag.getAttributeValue("date", scope);
		if (dateMillisStr == null) {
			return null;
		}
		final long dateMillis = NativeTypeConversion.string2long(dateMillisStr, -1);
		if (dateMillis < 0) {
			return null;
		}
		//NB This will also rule out -1 value used to represent nulls.
		//Convert date to the local zone with the hour set to zero
		return Instant.ofEpochMilli(dateMillis).atZone(ThreadLocalData.getZoneId()).truncatedTo(ChronoUnit.DAYS);
	}

	public static final boolean isAllDay(final String allday, final Entry entry, final long endTime) {
		final boolean allDay;
		// An end time of -1 means no end was found, so the event is always treated as all day.
		// Only when an end exists does the entry property named by allday decide.
		if (endTime != -1) {
			allDay = entry.getProperties().getBooleanProperty(allday, false);
		} else {
			allDay = true;
		}
		return allDay;
	}
	
	/**
	 * Constructor.
	 */
	public CalendarViewInsert(Configuration config) {
		super(config);
	}

	/**
	 * The time attribute wins when it parses to a value of zero or more; otherwise the other
	 * attribute names an entry property whose long value is used. The result is -1 when neither
	 * gives a value.
	 */
	public final long getDate(final String attr, final String attrtime, final Scope scope, final Entry entry) {
		long time = NativeTypeConversion.string2long(getAttributeValue(attrtime, scope), -1);
		if (time >= 0) {
			return time;
		}
		final String key = getAttributeValue(attr, scope);
		if (null == key) {
			return -1;
		}
		return entry.getProperties().getLongProperty(key, -1);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) throws IOException {
		// Insert is the only tag here that creates the calendar; the layout, loop and span tags
		// return early or yield nothing if it has not run first.
		final CalendarView<EntryCalendarEvent> calendar = getCalendarView(this, scope, true);

		final Entry entry = scope.getCurrentEntry();
		final UTCCalendarDateRange range = getRange(scope, entry);
		if (range == null) {
			Debug.logWarning("Tried to plot " + entry.getTractionId() + " on the calendar, but it had no date range.");
			return;
		}
		
		// Entries whose entry class configures no calendar_sort_priority get Integer.MAX_VALUE as
		// their priority.
		final EntryCalendarEvent event = new EntryCalendarEvent(new org.joda.time.Interval(range.asInterval().getStart().toEpochMilli(), range.asInterval().getEnd().toEpochMilli()), entry, range.isAllDay(), SimpleProperties.loadInt(entry.getEntryClass().getConfiguration(), "calendar_sort_priority", Integer.MAX_VALUE));
		
		calendar.insertEvent(event);
	}

	protected UTCCalendarDateRange getRange(final Scope scope, final Entry entry) {
		/* Allow the attribute parsing to override the default entry range. */
		final UTCCalendarDateRange fromAttrs = getRangeFromAttrs(scope, entry);
		if (null != fromAttrs) {
			return fromAttrs;
		}
		return entry.getCalendarDateRange(false);
	}

	protected final UTCCalendarDateRange getRangeFromAttrs(final Scope scope, final Entry entry) {
		// Attribute parsing is used when start or starttime is non-blank; otherwise the entry's own
		// date range is used.
		if (getAttributeValueTrimmedOrNull(ATTR_START, scope) == null && getAttributeValueTrimmedOrNull(ATTR_STARTTIME, scope) == null) {
			return null;
		}
		
		final long startTime = getDate(ATTR_START, ATTR_STARTTIME, scope, entry);
		final long endTime = getDate(ATTR_END, ATTR_ENDTIME, scope, entry);

		final String allday = getAttributeValue(ATTR_ALLDAY, scope);
		final boolean isAllDay = isAllDay(allday, entry, endTime);
		final Date startDate = new Date(startTime);
		final Date endDate = new Date(endTime);
		// With no end found, endTime is -1 and becomes the Date one millisecond before the epoch.
		// The last argument is true only for an all-day event whose start and end are the same
		// instant.
		return DateUtil.createDefaultCalendarDateRange(startDate, endDate, isAllDay, isAllDay && startDate.equals(endDate));
	}

	protected boolean isForIcal(final Scope scope) {
		return NativeTypeConversion.stringToBoolean(getAttributeValue("ical", scope), false);
	}
}
