/*
 * Boolean test that is true only when the scope's current calendar event reports isSpanning. It
 * relies on the entries or spans loops having set that event.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import core.traction.calendar.model.EntryCalendarEvent;

/**
 * Does this event span multiple days on the current date? 
 */
public final class CalendarViewEntrySpanning extends BooleanTag{

	/**
	 * Constructor.
	 */
	public CalendarViewEntrySpanning(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(final Scope scope) {
		final EntryCalendarEvent current = scope.getCurrent(EntryCalendarEvent.class);
		// Outside such a loop there is no current event, so a warning is logged and the test is
		// false.
		if (null == current) {
			logMissingObjectWarning(scope, EntryCalendarEvent.class);
			return false;
		}
		if (current.isSpanning()) {
			return true;
		}
		return false;
	}
}
