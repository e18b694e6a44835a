/*
 * Prints the spanning row size that a named calendar view reports for the day in the "date"
 * attribute. It prints nothing when the view does not exist or the date is missing or not a
 * number.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.io.IOException;
import java.io.PrintWriter;

import org.joda.time.DateMidnight;

public class CalendarViewSpanRows extends Tag
    {
    public CalendarViewSpanRows(Configuration config)
    {
        super(config);
    }

    @Override
    public void eval(Scope scope,PrintWriter out) throws IOException
        {
        CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, scope, false);
        if (calendar != null)
            {
            DateMidnight   key  = CalendarViewInsert.getDate(this, scope);
            // String.valueOf turns the returned count into its decimal text before printing.
            if (key != null)
            out.print(String.valueOf(calendar.getSpanningRowSize(key)));
            }
        }
    }
