/*
 * Loops a template body once per event that the named calendar view holds for one day. Each pass
 * exposes that event and its entry in the loop scope.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.time.ZonedDateTime;
import java.util.ArrayList;

/**
 * Loops over the events inserted into the calendar for the given date.
 */
public class CalendarViewEntries extends SimpleIteratorLoopTag<EntryCalendarEvent> {

	/**
	 * Constructor.
	 */
	public CalendarViewEntries(Configuration config) {
		super(config); 
	}

	@Override
	protected Iterable<? extends EntryCalendarEvent> getValues(final Scope normalScope, final Scope sandboxScope) {
		// Passing false means a missing calendar is not created here; only the insert tag creates
		// one, so before any insert the loop gets null.
		final CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, normalScope, false);
		if (null == calendar) {
			return null;
		}

		// The date comes from the millisecond date attribute truncated to the start of the local
		// day. It is null when the attribute is absent or negative, and is passed on unchecked.
		ZonedDateTime date = CalendarViewInsert.getDate(this, normalScope);

		final ArrayList<EntryCalendarEvent> events = calendar.getAllEvents(date);
		if (events == null){
			return null;
		}
		return events;
	}

	@Override
	protected void modifyScope(final Scope temp, final Iterable<? extends EntryCalendarEvent> values, final EntryCalendarEvent current, final int loopCounter) {
		// Setting both the current event and the current entry lets the event tags (all-day, start
		// and end date) and ordinary entry tags work inside the body.
		temp.setCurrent(EntryCalendarEvent.class, current);
		temp.setCurrentEntry(current.getEntry());
	}
}
