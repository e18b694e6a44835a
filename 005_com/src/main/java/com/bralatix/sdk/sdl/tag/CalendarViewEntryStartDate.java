/*
 * Gives DateTag the start date of the current calendar event to format. Returns null when no
 * EntryCalendarEvent is in scope, for example outside an entries or spans loop.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import core.traction.calendar.model.EntryCalendarEvent;

import java.util.Date;

public class CalendarViewEntryStartDate extends DateTag
    {
    public CalendarViewEntryStartDate(Configuration config)
    {
        super(config);
    }

    @Override
    public Date getDate(Scope scope)
        {
        EntryCalendarEvent event = scope.getCurrent(EntryCalendarEvent.class);

        return (event!=null)?event.getStartDate():null;
        }
    }
