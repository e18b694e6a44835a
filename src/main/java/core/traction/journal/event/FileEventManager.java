/*
 * Static registry of file listeners with two dispatch paths: plain file events go to
 * notifyFileEvent and moves go to notifyFileMoveEvent. Each path builds its event once and
 * delivers it synchronously to every registered listener, in order.
 */
package core.traction.journal.event;

import core.traction.journal.atom.User_;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileEventManager {
	/**
	 * CopyOnWriteArrayList lets the dispatch loops iterate over a snapshot, so a listener added
	 * during a dispatch does not disturb that loop.
	 */
	private static final List<FileEventListener> listeners = new CopyOnWriteArrayList<>();
	public static void addFileEventListener (FileEventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}		

	public static void dispatchFileEvent 	 (String eventType, String filePath,  User_ authorUser, Date date) {
		if (listeners.isEmpty()) return;
		FileEvent e = new FileEvent(eventType, filePath, authorUser, date);
		
		// Send event to all listeners
		for (FileEventListener listener : listeners) {
			listener.notifyFileEvent(e);
		}
	}
	public static void dispatchFileMoveEvent (String eventType, String sourceFilePath, String destinationFilePath, 
			boolean isDirectory, User_ authorUser, Date date) {
		if (listeners.isEmpty()) return;
		FileMoveEvent e = new FileMoveEvent (eventType,
				sourceFilePath, destinationFilePath, isDirectory, authorUser, date);
		
		// Send event to all listeners
		for (FileEventListener listener : listeners) {
			listener.notifyFileMoveEvent(e);
		}
	}
}
