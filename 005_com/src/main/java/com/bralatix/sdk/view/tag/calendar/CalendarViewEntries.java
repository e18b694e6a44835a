/*
 * Loops over the events a named calendar view holds for one date, exposing each event and its
 * entry to the loop body. The view and the date are resolved through CalendarViewInsert, using
 * this tag's name and date attributes.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.time.ZonedDateTime;
import java.util.ArrayList;

public class CalendarViewEntries extends SimpleIteratorLoopTag<EntryCalendarEvent>
{

	@Override
	protected Iterable<? extends EntryCalendarEvent> getValues(Scope scope, Scope loopscope)
	{
		// Passing false means a view that no insert tag has created yet is reported as null rather
		// than created empty.
		CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, scope, false);
		if (calendar == null)
		{
			return null;
		}
		ZonedDateTime date = CalendarViewInsert.getDate(this, scope);
		ArrayList<EntryCalendarEvent> events = calendar.getAllEvents(date);
		return events == null ? null : events;
	}

	@Override
	protected void modifyScope(Scope loopscope, Iterable<? extends EntryCalendarEvent> values,
			EntryCalendarEvent current, int loopcounter)
	{
		// Both the event and its entry are set, so the CalendarViewEntry tags and ordinary entry
		// tags work inside the loop.
		loopscope.setCurrent(EntryCalendarEvent.class, current);
		loopscope.setCurrentEntry(current.getEntry());
	}
}
