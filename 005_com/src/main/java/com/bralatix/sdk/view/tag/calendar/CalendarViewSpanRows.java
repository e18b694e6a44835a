/*
 * Prints the spanning-row size that an existing named calendar view reports for a date given in
 * epoch millis. Nothing is printed when the view or the date is missing.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.ZonedDateTime;

public class CalendarViewSpanRows extends Tag
{

	@Override
	@SuppressWarnings("unchecked")
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, scope, false);
		if (calendar != null)
		{
			// The date is taken to midnight of its hour field in the thread's zone by
			// CalendarViewInsert.getDate; its minutes are kept.
			ZonedDateTime date = CalendarViewInsert.getDate(this, scope);
			if (date != null)
			{
				out.print(calendar.getSpanningRowSize(date));
			}
		}
	}
}
