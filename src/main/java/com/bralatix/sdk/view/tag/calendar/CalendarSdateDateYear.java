/*
 * Prints the year of the current journal request's focus date, read through the Gregorian calendar
 * that DateFormats supplies.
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

public class CalendarSdateDateYear extends Tag 
{
	public CalendarSdateDateYear(Configuration config) {
		super(config);
	}

	@Override
	public void eval (Scope s, PrintWriter out) throws IOException 
	{
	    GregorianCalendar cal = DateFormats.getGregorianCalendar();

		// Requires the scope to have a current journal request with a focus range.
		cal.setTime (s.getCurrentJournalRequest().getFocusRange().getFocusDate());
		
		int year = cal.get (Calendar.YEAR);
	    
	    out.print (year);
	}
}
