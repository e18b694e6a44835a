/*
 * Receives each EntryEvent that EntryEventManager dispatches to registered listeners.
 */
package core.traction.journal.event;

public interface EntryEventListener {
	 void notifyEntryEvent(EntryEvent e);
}
