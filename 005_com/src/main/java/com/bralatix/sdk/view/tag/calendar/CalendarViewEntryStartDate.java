/*
 * Supplies the start date of the scope's current calendar event to the shared date-tag base for
 * display. With no current event set by an enclosing loop, it logs a warning and returns null.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;

import core.traction.calendar.model.EntryCalendarEvent;

public final class CalendarViewEntryStartDate extends AbstractDateTag
{

	@Override
	public final UTCDisplayDate getUTCDisplayDate(Scope scope)
	{
		EntryCalendarEvent event = scope.getCurrent(EntryCalendarEvent.class);
		if (event == null)
		{
			logMissingObjectWarning(scope, EntryCalendarEvent.class);
			return null;
		}
		return event.getStartDate();
	}
}
