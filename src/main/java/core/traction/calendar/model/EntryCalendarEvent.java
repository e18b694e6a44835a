/*
 * Pairs an event interval with an entry and an all-day flag, and extends the base ordering so
 * events that tie on priority, start and end sort by title.
 */
package core.traction.calendar.model;

import com.bralatix.sdk.Entry;

import org.joda.time.Interval;

public class EntryCalendarEvent
extends CalendarEvent {

	private Entry entry;

	private boolean isAllDay;

	public EntryCalendarEvent(Interval interval, Entry entry, boolean isAllDay, int calendarSortPriority) {
		super(interval, calendarSortPriority);
		this.entry = entry;
		this.isAllDay = isAllDay;
	}

	public Entry getEntry() {
		return entry;
	}

	public boolean isAllDay() {
		return isAllDay;
	}

	/*
	 * Ties are broken by the entry title, ignoring case.
	 */
	@Override
	public int compareTo(CalendarEvent o) {

		int ret = super.compareTo(o);
		if ( ret == 0 ){
			// Reached only on a full base tie; the other event must also be an EntryCalendarEvent,
			// or this cast throws.
			EntryCalendarEvent oe = (EntryCalendarEvent) o;
			ret = String.CASE_INSENSITIVE_ORDER.compare(entry.getTitle(), oe.entry.getTitle());
		}

		return ret;
	}

}
