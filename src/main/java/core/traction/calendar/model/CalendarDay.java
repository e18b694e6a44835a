/*
 * Holds one calendar day with display flags and tests which events fall on it by interval overlap.
 */
package core.traction.calendar.model;

import org.joda.time.DateMidnight;

public class CalendarDay {

	public CalendarDay(DateMidnight date) {
		this.date = date;
	}

	public DateMidnight date;

	public boolean isToday;

	public boolean isWeekend;

	public boolean isSelected;

	public boolean isInMonth;

	/**
	 * Joda overlap excludes an event that only touches this day's midnight boundary.
	 */
	public boolean contains(CalendarEvent event) {
		return event.duration.overlaps(date.toInterval());
	}
}
