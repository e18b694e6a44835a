/*
 * Receives file events from FileEventManager, with a separate callback for moves.
 */
package core.traction.journal.event;

public interface FileEventListener {
	void notifyFileEvent     (FileEvent e);
	void notifyFileMoveEvent (FileMoveEvent e);
}
