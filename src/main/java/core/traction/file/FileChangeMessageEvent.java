package core.traction.file;

import core.traction.event.ServerMessageEvent;
import core.traction.server.jetty.TractionWebSocketEndpoint;

/**
 * ServerMessageEvent specific to client - folder message traffic.
 * 
 *
 */
public class FileChangeMessageEvent extends ServerMessageEvent {
	
	/** The full file path. */
	private final String file;
	
	/** The folder path. */
	private final String folder;
	
	/**
	 * Instantiates a new file change message event.
	 *
	 * @param name the name
	 * @param file the path
	 * @param folder the folder
	 * @param userId the user id
	 * @param target the target
	 */
	public FileChangeMessageEvent(String name, String file, String folder, final int userId, final TractionWebSocketEndpoint target) {
		super(name, userId);
		// The target socket is set before the fields so the event is addressed as soon as it
		// exists; the base class only receives the name and user id.
		setTargetWebSocket(target);
		this.file = file;
		this.folder = folder;
	}

	/**
	 * Gets the file path.
	 *
	 * @return the path
	 */
	public String getFilePath() {
		return file;
	}
	
	/**
	 * Gets the folder path.
	 *
	 * @return the folder path
	 */
	public String getFolderPath() {
		return folder;
	}
}
