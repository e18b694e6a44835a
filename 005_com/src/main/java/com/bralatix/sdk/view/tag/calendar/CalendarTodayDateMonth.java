/*
 * Prints the current month as a number from 1 to 12. It reads the zero-based month of the
 * Gregorian calendar that DateFormats supplies and shifts it up by one; the scope is not
 * consulted.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarTodayDateMonth extends Tag 
{
	@Override
	public void eval (Scope s, PrintWriter out) throws IOException 
	{
		GregorianCalendar cal = DateFormats.getGregorianCalendar(); // gets today
		int month = cal.get (Calendar.MONTH) + 1;  // +1 b/c January = 0.
	    
	    out.print (month);
	}
}
