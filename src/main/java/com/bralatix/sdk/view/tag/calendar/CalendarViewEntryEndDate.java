/*
 * Supplies the end of the scope's current calendar event as a display date for the formatting
 * shared by AbstractDateTag. The event's all-day flag is passed along with DateType.NONE. When no
 * event is current, for example outside the entries or spans loops, a warning is logged and null
 * is returned.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;

import core.traction.calendar.model.EntryCalendarEvent;

/**
 * Gets the end date for this calendar event.
 */
public final class CalendarViewEntryEndDate extends AbstractDateTag {

	/**
	 * Constructor.
	 */
	public CalendarViewEntryEndDate(Configuration config) {
		super(config);
	}

	@Override
	public final UTCDisplayDate getUTCDisplayDate(final Scope scope) {
		final EntryCalendarEvent current = scope.getCurrent(EntryCalendarEvent.class);
		if (null == current) {
			logMissingObjectWarning(scope, EntryCalendarEvent.class);
			return null;
		}
		return SimplestUTCDisplayDate.createInstance(DateType.NONE, current.getEndDate(), current.isAllDay());
	}
}
