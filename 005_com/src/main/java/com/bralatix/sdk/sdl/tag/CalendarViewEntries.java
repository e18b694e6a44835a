/*
 * Loops over the events that a named calendar view holds for one day and puts each event and its
 * entry in scope for the tag's body. The view is only looked up, never created, so only events
 * inserted earlier on the page under the same name are seen.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.view.CalendarView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateMidnight;

public class CalendarViewEntries extends IteratorLoopTag<EntryCalendarEvent>
    {
    public CalendarViewEntries(Configuration config)
    {
        super(config);
    }

    @Override
    public Iterator<EntryCalendarEvent> getIterator(Scope scope, PrintWriter out) throws IOException
        {
        // Passing false makes a missing view come back as null instead of a new empty one.
        CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, scope, false);
        if (calendar != null)
            {
            DateMidnight key = CalendarViewInsert.getDate(this, scope);
            ArrayList<EntryCalendarEvent> events = calendar.getAllEvents(key);
            if (events != null)
                return events.iterator();
            }
                
        // Reached when there is no view or no event list for the key day.
        return null;
        }

    @Override
    public void modifyScope(Scope scope, EntryCalendarEvent event)
        {
        // Both the event and its entry are set, so the event tags (all-day, start, end) and the
        // entry tags describe the same item.
        scope.setCurrent(EntryCalendarEvent.class, event);
        scope.setCurrentEntry(event.getEntry());
        }
    }
