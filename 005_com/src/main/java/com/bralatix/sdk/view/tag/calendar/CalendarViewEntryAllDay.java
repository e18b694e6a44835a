/*
 * Tests whether the scope's current calendar event, as set by the entries or spans loops, is
 * all-day. With no current event it logs a missing-object warning and yields false.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import core.traction.calendar.model.EntryCalendarEvent;

public final class CalendarViewEntryAllDay extends BooleanTag
{

	@Override
	public final boolean isTrue(Scope scope)
	{
		EntryCalendarEvent event = scope.getCurrent(EntryCalendarEvent.class);
		if (event == null)
		{
			logMissingObjectWarning(scope, EntryCalendarEvent.class);
			return false;
		}
		return event.isAllDay() ? true : false;
	}
}
