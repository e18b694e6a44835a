/*
 * Prints today's day of the month, from 1 to 31, read from the Gregorian calendar that DateFormats
 * supplies; the scope is not consulted.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarTodayDateDay extends Tag 
{
	@Override
	public void eval (Scope s, PrintWriter out) throws IOException 

	{
		GregorianCalendar cal = DateFormats.getGregorianCalendar(); // gets today
		int day = cal.get (Calendar.DAY_OF_MONTH);
	    
	    out.print (day);
	}
}
