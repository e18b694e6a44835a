/*
 * Sets the grid shape of a named calendar view for the day given by the "date" attribute and
 * prints nothing. The view is only looked up, not created. Nothing happens if the view is missing
 * or the date attribute is absent or does not parse to a number.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.io.IOException;
import java.io.PrintWriter;

import org.joda.time.DateMidnight;

public class CalendarViewLayout extends Tag
    {
    public CalendarViewLayout(Configuration config)
    {
        super(config);
    }

    @Override
    public void eval(Scope scope,PrintWriter out) throws IOException
        {
        CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, scope, false);
        if (calendar != null)
            {
            // The second argument is used when the attribute gives no number, so the defaults are
            // one row of seven columns, which is a single week.
            int                 rows = NativeTypeConversion.string2int(getAttributeValue("rows", scope), 1);
            int                 cols = NativeTypeConversion.string2int(getAttributeValue("cols", scope), 7);
            DateMidnight   key  = CalendarViewInsert.getDate(this, scope);
            
            // A null key, from a missing or non-numeric date attribute, skips the layout call
            // entirely.
            if (key != null)
                calendar.setLayout(key, rows, cols);
            }
        }
    }
