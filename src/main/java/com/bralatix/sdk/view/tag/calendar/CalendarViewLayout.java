/*
 * Sets the grid of the named calendar view by reading rows, cols and the date attribute and then
 * calling setLayout. Nothing is printed. The tag does nothing when no calendar exists yet or the
 * date is missing or negative.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.ZonedDateTime;

public class CalendarViewLayout extends Tag {
	private static final String ATTR_ROWS = "rows";
	private static final String ATTR_COLS = "cols";
	/**
	 * Constructor.
	 */
	public CalendarViewLayout(Configuration config) {
		super(config);
	}
	
	@Override
	public void eval(final Scope scope, final PrintWriter out) throws IOException {
		// The view is looked up without creating it, so a layout tag placed before any insert tag
		// has no effect.
		final CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, scope, false);
		if (calendar != null) {
			// The defaults given to string2int are 1 row and 7 columns, so a bare tag asks for one
			// row of seven cells.
			int rows = NativeTypeConversion.string2int(getAttributeValue(ATTR_ROWS, scope), 1);
			int cols = NativeTypeConversion.string2int(getAttributeValue(ATTR_COLS, scope), 7);
			ZonedDateTime date = CalendarViewInsert.getDate(this, scope);
			if (date != null) {
				calendar.setLayout(date, rows, cols);
			}
		}
	}
}
