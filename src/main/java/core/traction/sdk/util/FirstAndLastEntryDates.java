/*
 * Keeps an entry date range whose start is fixed and whose end follows entry events; the
 * constructor registers the instance with EntryEventManager, so updates begin as soon as it
 * exists.
 */
package core.traction.sdk.util;

import core.traction.journal.event.EntryEvent;
import core.traction.journal.event.EntryEventListener;
import core.traction.journal.event.EntryEventManager;

import java.util.Date;

public final class FirstAndLastEntryDates implements EntryEventListener {
	private final Date firstEntryDate;
	private volatile Date lastEntryDate;

	public FirstAndLastEntryDates(final Date firstEntryDate, final Date lastEntryDate) {
		this.firstEntryDate = firstEntryDate;
		this.lastEntryDate = lastEntryDate;
		EntryEventManager.addEntryEventListener(this);
	}

	public final Date getFirstEntryDate() {
		return firstEntryDate;
	}

	public final Date getLastEntryDate() {
		return lastEntryDate;
	}

	@Override
	public final synchronized void notifyEntryEvent(final EntryEvent e) {
		// Takes the event's date as is, so the newest event wins, not the latest date.
		lastEntryDate = e.getEntryDate();
	}
}
