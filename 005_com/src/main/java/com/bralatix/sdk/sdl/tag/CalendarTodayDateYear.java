/*
 * Reads the year field from the calendar returned by DateFormats.getGregorianCalendar and prints
 * it as a bare number.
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
 * Prints the year of today
 */
public class CalendarTodayDateYear extends Tag
    {
    public CalendarTodayDateYear(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope,PrintWriter out)
        throws IOException
        {
        GregorianCalendar c = DateFormats.getGregorianCalendar();

        // print(int) writes the full year with no digit grouping, so a four-digit year is written
        // as four plain digits.
        int year = c.get(Calendar.YEAR);
        out.print(year);
        }
    }
