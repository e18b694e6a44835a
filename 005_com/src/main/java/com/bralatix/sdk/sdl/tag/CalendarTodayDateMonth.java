/*
 * Reads the month field from the calendar returned by DateFormats.getGregorianCalendar and prints
 * it as a bare number from 1 to 12.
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
 * Prints the month number of today
 */
public class CalendarTodayDateMonth extends Tag
    {
    public CalendarTodayDateMonth(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope,PrintWriter out)
        throws IOException
        {
        GregorianCalendar c = DateFormats.getGregorianCalendar();

        // Calendar.MONTH is zero-based, so January reads 0 and is printed as 1, and December reads
        // 11 and is printed as 12.
        int month = 1 + c.get(Calendar.MONTH);
        out.print(month);
        }
    }
