/*
 * Loops over the spanning events in one row of a named calendar view so the body can draw them.
 * For each event it publishes the span, the event and its entry as current scope objects. It also
 * saves the row, offset, column count and CSS-style class name as calendar.view.span.* variables.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import core.traction.calendar.model.EntryCalendarEvent;
import core.traction.calendar.model.SpanningEvent;
import core.traction.calendar.view.CalendarView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class CalendarViewSpans extends IteratorLoopTag<SpanningEvent<EntryCalendarEvent>>
    {
    public CalendarViewSpans(Configuration config)
    {
        super(config);
    }

    @Override
    public Iterator<SpanningEvent<EntryCalendarEvent>>   getIterator(Scope scope, PrintWriter out) throws IOException
        {
        // Row 0 is used when the attribute gives no number.
        int     row = NativeTypeConversion.string2int(getAttributeValue("row", scope), 0);
        CalendarView<EntryCalendarEvent> calendar = CalendarViewInsert.getCalendarView(this, scope, false);
        if (calendar != null)
            {
            ArrayList<SpanningEvent<EntryCalendarEvent>> spanningEvents  = calendar.getSpanningEvents(row);
            return spanningEvents.iterator();
            }
            
        // Null here means no calendar view of this name was created earlier on the page.
        return null;
        }

    @Override
    public void modifyScope(Scope scope, SpanningEvent<EntryCalendarEvent> cur)
        {
        // The span, the event and the entry are all set, so the span tags, the event tags (start,
        // end, all-day) and the entry tags all refer to this one item.
        scope.setCurrent(SpanningEvent.class, cur);
        scope.setCurrent(EntryCalendarEvent.class, cur.getEvent());
        scope.setCurrentEntry(cur.getEvent().getEntry());
        // Row, offset and columns are saved as ints for layout arithmetic in the body; the class
        // name is saved as a string.
        SimpleProperties.saveInt(scope, "calendar.view.span.row", cur.getRow());
        SimpleProperties.saveInt(scope, "calendar.view.span.offset", cur.getOffset());
        SimpleProperties.saveInt(scope, "calendar.view.span.columns", cur.getColumns());
        SimpleProperties.saveString(scope, "calendar.view.span.class", cur.getClassName());
    
        }
    }
