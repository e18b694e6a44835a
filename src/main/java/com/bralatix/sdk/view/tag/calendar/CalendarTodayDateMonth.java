/*
 * Prints the month of the calendar returned by DateFormats.getGregorianCalendar() as a plain
 * number. The scope is ignored.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Returns the month component of today's date.
 */
public class CalendarTodayDateMonth extends Tag {

	/**
	 * Constructor.
	 */
	public CalendarTodayDateMonth(Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) throws IOException {
		final GregorianCalendar c = DateFormats.getGregorianCalendar();
		// Calendar.MONTH is zero-based (JANUARY is 0), so adding 1 gives the familiar 1 to 12, for
		// example March 2 + 1 = 3.
		final int month = c.get(Calendar.MONTH) + 1;
		out.print(month);
	}
}
