package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.sdl.CalendarDay;
import com.bralatix.sdk.sdl.CalendarDays;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

import java.util.Calendar;

/**
 * Loops over the days of a calendar, setting each day on the scope of the children. Subclasses
 * give the calendar, the journal request the days are for (or null) and the days.
 */
public abstract class AbstractCalendarDaysTag extends IteratorLoopTag<CalendarDay, CalendarDays> {

    protected AbstractCalendarDaysTag(final Configuration config) {
        super(config);
    }

    /**
     * @return the calendar to loop over, or null for no days.
     */
    protected abstract Calendar getCalendar(Scope scope);

    protected abstract CalendarDays getCalendarDays(Scope scope, Calendar calendar, JournalRequest jreq);

    /**
     * @return the journal request the days are for, or null.
     */
    protected abstract JournalRequest getJournalRequest(Scope scope);

    @Override
    protected final CalendarDays getValues(final Scope scope, final Scope localScope) {
        final Calendar calendar = getCalendar(scope);
        if (calendar == null) {
            return null;
        }
        return getCalendarDays(scope, calendar, getJournalRequest(scope));
    }

    /**
     * The journal request of the days, if any, becomes the current one for the whole loop.
     */
    @Override
    protected void onBeforeLoop(final Scope localScope, final CalendarDays values) {
        if (values.getJournalRequest() != null) {
            localScope.setCurrentJournalRequest(values.getJournalRequest());
        }
    }

    @Override
    protected final void modifyScope(final Scope localScope, final CalendarDays values, final CalendarDay current,
            final int loopCounter) {
        current.setCurrent(localScope);
    }
}
