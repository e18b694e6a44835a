/*
 * Boolean test that is true only when the event current in the scope, as set by the entries or
 * spans loops, is marked all-day.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import core.traction.calendar.model.EntryCalendarEvent;

/**
 * Is this event an all-day event?
 */
public final class CalendarViewEntryAllDay extends BooleanTag {

	/**
	 * Constructor.
	 */
	public CalendarViewEntryAllDay(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		final EntryCalendarEvent current = scope.getCurrent(EntryCalendarEvent.class);
		// With no current event, for example outside those loops, a warning is logged and the test
		// counts as false.
		if (null == current) {
			logMissingObjectWarning(scope, EntryCalendarEvent.class);
			return false;
		}
		if (current.isAllDay()) {
			return true;
		}
		return false;
	}
}
