/*
 * Forwards each file-system callback from the SDK listener base class unchanged to the shared
 * ServerAdmin.events bus, so components registered on that bus decide how to react. It keeps no
 * state and does no filtering.
 */
package core.traction.file;

import com.bralatix.sdk.event.DirectoryCreateEvent;
import com.bralatix.sdk.event.FileCreateEvent;
import com.bralatix.sdk.event.FileDeleteEvent;
import com.bralatix.sdk.event.FileEditEvent;
import com.bralatix.sdk.event.FileMoveEvent;
import com.bralatix.sdk.event.FileStatusChangeEvent;
import com.bralatix.sdk.event.SimpleEventListener;

import tsi.admin.ServerAdmin;

/**
 * Simple core file event listener that simply posts the events to the core bus.
 * 
 *
 */
public class FileListener extends SimpleEventListener {
	
	@Override
	public void fileCreated(final FileCreateEvent e){
		ServerAdmin.events.post(e);
	}

	@Override
	public void fileEdited(final FileEditEvent e) {
		ServerAdmin.events.post(e);
	}

	@Override
	public void fileDeleted(final FileDeleteEvent e) {
		ServerAdmin.events.post(e);
	}
	
	@Override
	public void fileStatusChanged(final FileStatusChangeEvent e) {
		ServerAdmin.events.post(e);
	}

	/**
	 * A move is forwarded as a single event; any splitting into a delete and a create is left to
	 * the bus subscribers.
	 */
	@Override
	public void fileMove(final FileMoveEvent e) {
		ServerAdmin.events.post(e);
	}

	@Override
	public void directoryCreated(final DirectoryCreateEvent e) {
		ServerAdmin.events.post(e);
	}
}
