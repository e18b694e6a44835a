/*
 * Prints the day-of-month field of the calendar returned by DateFormats.getGregorianCalendar() as
 * a bare integer. The scope is not read.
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
 * Returns the day component of today's date.
 */
public class CalendarTodayDateDay extends Tag {

	/**
	 * Constructor.
	 */
	public CalendarTodayDateDay(Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) throws IOException {
		final GregorianCalendar c = DateFormats.getGregorianCalendar();
		// DAY_OF_MONTH is one-based, so the first of a month prints 1 and the last prints 28 to
		// 31, depending on the month.
		final int day = c.get(Calendar.DAY_OF_MONTH);
		out.print(day);
	}
}
