/*
 * Sets the grid layout of an existing named calendar view for a date given in epoch millis. It
 * prints nothing, and it does nothing when either the view or the date is missing.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.ZonedDateTime;

public class CalendarViewLayout extends Tag
{

	@Override
	@SuppressWarnings("unchecked")
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, scope, false);
		if (calendar != null)
		{
			// Without attributes the layout is 1 row by 7 columns; an unparsable value also falls
			// back to these defaults.
			int rows = NativeTypeConversion.string2int(getAttributeValue("rows", scope), 1);
			int cols = NativeTypeConversion.string2int(getAttributeValue("cols", scope), 7);
			ZonedDateTime date = CalendarViewInsert.getDate(this, scope);
			if (date != null)
			{
				calendar.setLayout(date, rows, cols);
			}
		}
	}
}
