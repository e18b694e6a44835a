/*
 * Prints the YEAR field of the calendar returned by DateFormats.getGregorianCalendar() as a plain
 * integer. No attributes or scope values are read.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Returns the year component of today's date.
 */
public class CalendarTodayDateYear extends Tag {

	/**
	 * Constructor.
	 */
	public CalendarTodayDateYear(Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out) throws IOException {
		out.print(DateFormats.getGregorianCalendar().get(Calendar.YEAR));
	}
}
