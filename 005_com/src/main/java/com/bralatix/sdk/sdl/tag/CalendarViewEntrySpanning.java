/*
 * True only when the scope holds a current EntryCalendarEvent that reports spanning. That event is
 * set by the entries and spans loops, so outside such a loop the tag is false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import core.traction.calendar.model.EntryCalendarEvent;

import java.io.IOException;

public class CalendarViewEntrySpanning extends BooleanTag
    {
    public CalendarViewEntrySpanning(Configuration config) {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope) throws IOException
        {
        EntryCalendarEvent event = scope.getCurrent(EntryCalendarEvent.class);

        return (event != null) && event.isSpanning();
        }
    }
