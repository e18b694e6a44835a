/*
 * Reads the day-of-month field from the calendar returned by DateFormats.getGregorianCalendar and
 * prints it as a bare number, such as 7, with no leading zero.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Prints the day of month of today
 */
public class CalendarTodayDateDay extends Tag
    {
    public CalendarTodayDateDay(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope,PrintWriter out)
        throws IOException
        {
        GregorianCalendar c = DateFormats.getGregorianCalendar();

        // DAY_OF_MONTH is already 1-based, so no offset is added here, unlike the month tag.
        int date = c.get(Calendar.DAY_OF_MONTH);
        out.print(date);
        }
    }
