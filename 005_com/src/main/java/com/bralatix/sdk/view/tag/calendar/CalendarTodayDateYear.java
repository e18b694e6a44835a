/*
 * Prints the current calendar year, read from the Gregorian calendar that DateFormats supplies;
 * neither the scope nor any journal request is consulted.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarTodayDateYear extends Tag 
{
	@Override
	public void eval (Scope s, PrintWriter out) throws IOException 

	{
		GregorianCalendar cal = DateFormats.getGregorianCalendar(); // gets today
		int year = cal.get (Calendar.YEAR);
	    
	    out.print (year);
	}
}
