package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.DateType;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The CalendarDate SDL Tag Class is used inside of Calendar 
 * Month Week Day tags and provides access to the 
 * current day's date in a formatted way.
 */
public class CalendarDate extends Tag
{
    public CalendarDate(Configuration config)
    {
        super(config);
    }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    // Set by the enclosing calendar day tag; outside one, nothing is printed.
    Date d = (Date)scope.getVariable("calendar.month.week.day.date");
    if (d != null)
    {
      out.print(getSdlTagDateFormatter(scope).apply(new SimplestUTCDisplayDate(DateType.NONE, d, false)));
    }
  }
}
