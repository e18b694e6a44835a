package core.traction.calendar.model;

import com.bralatix.sdk.util.DateUtil;

import java.util.Date;

import org.joda.time.Interval;

/**
 * A calendar event covering a time interval, ordered by sort priority, then start and end.
 */
public class CalendarEvent
implements Comparable<CalendarEvent> {

	public CalendarEvent(Interval duration, int calendarSortPriority) {
		this.duration = duration;
		this.calendarSortPriority = calendarSortPriority;
	}

	public Interval duration = null;

	private int calendarSortPriority;

	/**
	 * Provides the number of days involved in this event.
	 *
	 * @return An integer indicating the number of separate days included in this date range.
	 */
	public int getDaysSpan() {
		return DateUtil.getDaysInInterval(duration);
	}

	public Date getStartDate() {
		return duration.getStart().toDate();
	}

	public Date getEndDate() {
		return duration.getEnd().toDate();
	}

	/**
	 * Indicates whether this event starts and ends on different days.
	 *
	 * @return A boolean indicating whether the entry spans multiple days or not.
	 */
	public boolean isSpanning() {
		// The end is pulled back 1 ms because the interval end is exclusive; an event ending
		// exactly at midnight counts as ending the day before. Only day of year is compared, so an
		// event exactly one year long reports false.
		return duration.getStart().getDayOfYear() != duration.getEnd().minusMillis(1).getDayOfYear();
	}

	@Override
	public int hashCode() {
		// Hashes on duration only, while equals uses compareTo; events equal by compareTo share
		// start, end and priority, so equal events still hash alike.
		return duration.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if ( !(other instanceof CalendarEvent) ) {
			return false;
		}
		else {
			// Equality follows compareTo, so two events with equal priority, start and end are
			// equal even if other data differs.
			return compareTo((CalendarEvent)other) == 0;
		}
	}

	@Override
	public int compareTo(CalendarEvent o) {
		int ret;
		if ( calendarSortPriority != o.calendarSortPriority ) {
			// Lower priority values sort first; this check comes before the dates.
			ret = calendarSortPriority < o.calendarSortPriority ? -1 : 1;
		}
		else {
			ret = duration.getStart().compareTo(o.duration.getStart());

			/*
			 * Same start: the event ending later sorts first.
			 */
			if (ret == 0) {
				ret = -1 * duration.getEnd().compareTo(o.duration.getEnd());
			}
		}

		return ret;
	}

	@Override
	public String toString() {
		return duration.toString();
	}

}
