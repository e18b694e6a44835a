package core.traction.file;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.event.FileEvent;
import com.bralatix.sdk.event.FileMoveEvent;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.event.ClientMessageEvent;
import core.traction.server.jetty.TractionWebSocketEndpoint;
import core.traction.ws.ContentRegistry;

import java.util.List;

import tsi.admin.ServerAdmin;

/**
 * Listens to file system changes, posts the
 * corresponding {@link FileChangeMessageEvent}s
 * for the registered {@link TractionWebSocketEndpoint}s.
 *
 */
public class FolderMessageService {
	
	/** The instance. */
	public static final FolderMessageService instance = new FolderMessageService();
	
	/**
	 * Gets the single instance of FolderMessageService.
	 *
	 * @return single instance of FolderMessageService
	 */
	public final static FolderMessageService getInstance(){
		return instance;
	}
	
	/**
	 * Called during server startup to set up the singleton instance. 
	 */
	public final static void init() {
		getInstance();
	}
	
	/** The registration system with client request type folders and
	 * server response type folder-register.
	 */
	private ContentRegistry<String, Registration> reg = new ContentRegistry<String,FolderMessageService.Registration>("folders", "folder-register"){

		@Override
		public Registration createRegistration(ClientMessageEvent event) {
			return new Registration(event);
		}

		@Override
		public List<String> getTargets(ClientMessageEvent event) {
			return getFolders(event);
		}
		
		private List<String> getFolders(final ClientMessageEvent event) {
			// The "paths" property holds a list encoded as one string; it is converted to the
			// folder paths used as registration targets.
			final String paths =  event.getProperty("paths");
			return NativeTypeConversion.string2list(paths);
		}
	};
	
	/**
	 * The Class Registration.
	 */
	private static final class Registration {
		
		/**
		 * Instantiates a new registration.
		 *
		 * @param event the event that caused registration
		 */
		Registration(final ClientMessageEvent event) {}
	}
	
	/**
	 * Instantiates a new file structure message service.
	 */
	public FolderMessageService(){
		// Registering on the event bus in the constructor means the eager static instance starts
		// receiving file events as soon as the class loads.
		ServerAdmin.events.register(this);
		reg.setHandler(new ContentRegistry.Handler<String, Registration>(){

			@Override
			public void onRegister(final TractionWebSocketEndpoint websocket, final Registration newRegistration, final List<String> changedTargets) {
				// Each newly registered folder gets one "folder-sync" message, with the folder
				// path used as both the file and the folder.
				for(final String path : changedTargets){
					sendServerMessage("folder-sync", path, path, websocket);
				}
			}

			// Nothing is sent when a socket drops folders.
			@Override
			public void onUnregister(TractionWebSocketEndpoint socket, List<String> removedTargets) {
			}
			
		});
	}
	
	/**
	 * Send the file structure server message for a registered
	 * web socket.
	 *
	 * @param name the name of the message
	 * @param file the full file path
	 * @param folder the folder path
	 * @param websocket the web socket to send to
	 */
	private void sendServerMessage(final String name, final String file, final String folder, final TractionWebSocketEndpoint websocket) {
		// The message is addressed to the socket's own user id and socket, so only the registering
		// client receives it.
		final FileChangeMessageEvent msg = new FileChangeMessageEvent(name, file, folder, websocket.getUserId(), websocket);
		ServerAdmin.events.post(msg);
	}
	
	/**
	 * Handles file system events by translating and passing to the registration handler.
	 * 
	 * A move is handled as a delete of the source followed by a create of the destination.
	 *
	 * @param event the incoming file event
	 */
	@Subscribe
	public void handleFileEvent(final FileEvent event){
		// A move is reported against two parents: the old parent gets a delete for the source, and
		// the new parent gets a create for the destination.
		if(event instanceof FileMoveEvent){
			onFileEvent("file_delete", event.getPath());
			if(((FileMoveEvent) event).isDirectory()){
				onFileEvent("directory_create", ((FileMoveEvent) event).getDestinationPath());
			}
			else {
				onFileEvent("file_create", ((FileMoveEvent) event).getDestinationPath());
			}
		}
		else {
			onFileEvent(event.getEventType(), event.getPath());
		}
	}

	/**
	 * Look up the reg based on the parent folder of the path of
	 * the file event and return server message to the
	 * registered web socket. 
	 *
	 * @param eventType file and directory event type of the {@link FileEvent}
	 * @param filePath full path to the target file or directory
	 */
	private final void onFileEvent(final String eventType, final String filePath) {
		// Registrations are keyed by folder, so an event is delivered to sockets watching the
		// direct parent of the changed path. Watching a folder does not cover deeper subfolders.
		final String parentFolderPath = JavaFileUtil.getParentUri(filePath);
		final List<TractionWebSocketEndpoint> websockets = reg.getWebSockets(parentFolderPath);
		for(final TractionWebSocketEndpoint websocket : websockets){
			// Message names are "folder-" plus the event type, for example "folder-file_delete".
			sendServerMessage("folder-" + eventType, filePath, parentFolderPath, websocket);
		}
	}
}
