package com.bralatix.sdk.view.tag.calendar;

import com.bralatix.sdk.sdl.Scope;

import java.util.Calendar;

/**
 * The month calendar that the calendar tags evaluated inside a month loop work on: a loop such as
 * ArchiveMonths sets it on its scope for each month.
 */
public final class CalendarMonth {

    public static final String VAR_CURRENT_CALENDAR = "calendar.month.current";

    private CalendarMonth() {
    }

    public static final void setCurrentCalendar(final Scope scope, final Calendar calendar) {
        scope.setVariable(VAR_CURRENT_CALENDAR, calendar);
    }
}
