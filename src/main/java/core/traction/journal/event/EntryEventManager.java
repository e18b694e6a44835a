/*
 * Keeps one static list of entry listeners shared by the whole process and, on dispatch, builds a
 * single EntryEvent and hands it synchronously to each listener in registration order.
 */
package core.traction.journal.event;

import com.bralatix.sdk.TractionId;

import core.traction.journal.atom.User_;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EntryEventManager {
	private static final List<EntryEventListener> listeners = new CopyOnWriteArrayList<>();
	public static void addEntryEventListener (EntryEventListener listener) {
		// The contains check, which compares with equals, keeps a listener from being registered
		// twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}		

	public static void dispatchEntryEvent 	 (String eventType, TractionId id, User_ authorUser, Date entryDate) {
		// With no listeners, no event object is built.
		if (listeners.isEmpty()) return;
		
		EntryEvent e = new EntryEvent(eventType, id, authorUser, entryDate);
		
		// Send event to all listeners
		for (EntryEventListener listener : listeners) {
			listener.notifyEntryEvent(e);
		}
	}
}
