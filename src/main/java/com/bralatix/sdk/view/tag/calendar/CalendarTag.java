/*
 * Sets year variables in a child scope and evaluates the tag's children there. The year comes from
 * the year attribute, or else from the current focus date. With setslice, the child scope also
 * gets a copy of the main journal request, focused on that year. The begin and end years of the
 * focus range, and a comma-separated list of the years from begin to end, are saved for the
 * children.
 */
package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarTag extends Tag 
{
	public CalendarTag(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_YEAR	 	= "year";
	public static final String ATTR_SETSLICE 	= "setslice";
	
	public static final String VAR_YEAR      	= "calendar.year";
	public static final String VAR_YEAR_START	= "calendar.year.start";
	public static final String VAR_YEAR_END 	= "calendar.year.end";
	public static final String VAR_YEAR_LIST	= "calendar.year.list";

	@Override
	public final void eval (Scope scope, PrintWriter out) throws IOException 
	{
		// Variables and any replaced journal request live in child scope s, so they stay out of
		// the caller's scope.
		Scope s = scope.create (this);
		GregorianCalendar cal = DateFormats.getGregorianCalendar(); 
		
		String y      = getAttributeValue (ATTR_YEAR, scope, null);
		// A year attribute that does not convert falls back to the year the fresh calendar holds.
		// The raw string is still saved as calendar.year.
		int yearInt   = NativeTypeConversion.string2int (y, cal.get (Calendar.YEAR));
		
		// Save the year.  Either its whatever we were given, or the year of the focus date.
		if (y != null) 
		{
			SimpleProperties.saveString (s, VAR_YEAR, y);				
		}
		else 
		{
			cal.setTime (scope.getCurrentJournalRequest().getFocusRange().getFocusDate());
		    yearInt   = cal.get (Calendar.YEAR);
		    
		    int year  = cal.get (Calendar.YEAR);
			
			SimpleProperties.saveInt (s, VAR_YEAR, year);		
		}
		
		boolean slice = NativeTypeConversion.string2boolean (getAttributeValue (ATTR_SETSLICE, scope), false);
		
		if (slice) 
		{
			// Only the year field changes, so the focus date keeps the calendar's other fields.
			cal.set (Calendar.YEAR, yearInt);
			JournalRequest jreq = scope.getContext().getTractionView().getMainJournalRequest().copy();
			jreq.setFocusRange (new StandardDateRange(cal.getTime(), 14));
			s.setCurrentJournalRequest (jreq);
		}

		DateRange slice2 = scope.getCurrentJournalRequest().getFocusRange();
		Date beginDate = slice2.getBeginDate();
		Date endDate   = slice2.getEndDate();

		// Save the begin year.
		cal.setTime (beginDate);
		int begin = cal.get (Calendar.YEAR);
		SimpleProperties.saveInt (s, VAR_YEAR_START, begin);		

		cal.setTime (endDate);
		int end = cal.get (Calendar.YEAR);
		SimpleProperties.saveInt (s, VAR_YEAR_END, end);

		// For example, a range spanning years Y to Y+2 gives "Y,Y+1,Y+2". If end does not exceed
		// begin, only begin is listed.
		StringBuilder sb = new StringBuilder();
		
		sb.append (begin);		
		for (int i=begin + 1; i<=end; i++) {
			sb.append (",");
			sb.append (i);			
		}
		
		SimpleProperties.saveString (s, VAR_YEAR_LIST, sb.toString());
		
		// Children are evaluated with s so they see the saved variables.
		evalChildren(s,out);
	}

}
