/*
 * Prints the spanning row size that the named calendar view reports for the day in the date
 * attribute. It prints nothing when no calendar has been created or the date is missing or
 * negative.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.ZonedDateTime;

public class CalendarViewSpanRows extends Tag {
	
	/**
	 * Constructor.
	 */
	public CalendarViewSpanRows(Configuration config) {
		super(config);
	}
	
	@Override
	public void eval(final Scope scope, final PrintWriter out) throws IOException {
		final CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, scope, false);
		if (calendar != null) {
			ZonedDateTime date = CalendarViewInsert.getDate(this, scope);
			if (date != null) {
				// The date has already been truncated to the start of the local day by getDate.
				out.print(calendar.getSpanningRowSize(date));
			}
		}
	}
}
