package core.traction.file;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.event.FileEvent;
import com.bralatix.sdk.event.FileMoveEvent;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.Engine;
import core.traction.event.ClientMessageEvent;
import core.traction.server.jetty.TractionWebSocketEndpoint;
import core.traction.ws.ContentRegistry;

import java.util.List;

/**
 * Broadcasts file messages to the clients. Interprets file events and convert
 * them into a broadcast to the clients that are actively 'listening.' Clients
 * also are responsible for ensuring they're in sync when they first load. This
 * service just assists in sending the delta changes.
 */
public class FolderMessageService {

  /**
   * Holds no state; registrations only matter for which websockets listen on which folders.
   */
  private static final class Registration {
    Registration(ClientMessageEvent event) {
      // noop
    }
  }

  /**
   * Built when the class loads, and its constructor registers it on the event bus, which is why
   * init just touches getInstance.
   */
  public static final FolderMessageService instance = new FolderMessageService();

  public static final FolderMessageService getInstance() {
    return instance;
  }
  
  public static final void init() {
    getInstance();
  }

  private final ContentRegistry<String, Registration> reg = new ContentRegistry<String, FolderMessageService.Registration>(
      "folders", "folder-register") {

    @Override
    public final Registration createRegistration(ClientMessageEvent event) {
      return new Registration(event);
    }

    @Override
    public final List<String> getTargets(ClientMessageEvent event) {
      return getFolders(event);
    }
    
    private List<String> getFolders(ClientMessageEvent event) {
      // The "paths" property is a list string converted to folder paths by string2list.
      String paths = event.getProperty("paths");
      return NativeTypeConversion.string2list(paths);
    }

  };

  public FolderMessageService() {
    // listen for messages
    Engine.events.register(this);
    
    // in charge of doling out folder renders when needed
    this.reg.setHandler(new ContentRegistry.Handler<String, Registration>() {
      @Override
      public void onRegister(TractionWebSocketEndpoint websocket, Registration newRegistration,
          List<String> changedTargets) {
        // A newly registered client gets one folder-sync message for each folder path it now
        // watches.
        for (String path : changedTargets) {
          sendServerMessage("folder-sync", path, path, websocket);
        }
      }

      @Override
      public void onUnregister(TractionWebSocketEndpoint websocket, List<String> changedTargets) {
        // nothing to do
      }

    });
  }

  // send directly to the user who requested that
  private void sendServerMessage(String name, String file, String folder,
      TractionWebSocketEndpoint websocket) {
    // Sent only to the user on this websocket, carrying the websocket so the reply goes back over
    // the same connection.
    FileChangeMessageEvent msg = new FileChangeMessageEvent(name, file, folder, websocket.getUserId(), websocket);
    Engine.events.post(msg);
  }

  @Subscribe
  public void handleFileEvent(FileEvent event) {
    // A move becomes a delete in the old parent plus a create in the new one, so clients watching
    // either folder see it.
    if (event instanceof FileMoveEvent) {
      // when moving, need to treat it as a delete and a create
      onFileEvent("file_delete", event.getPath());
      // possibly a directory
      if (((FileMoveEvent) event).isDirectory()) {
        onFileEvent("directory_create", ((FileMoveEvent) event).getDestinationPath());
      } else {
        onFileEvent("file_create", ((FileMoveEvent) event).getDestinationPath());
      }
    } else {
      onFileEvent(event.getEventType(), event.getPath());
    }
  }

  private final void onFileEvent(final String eventType, final String filePath) {
    // calculate the parent folder
    String parentFolderPath = JavaFileUtil.getParentUri(filePath);

    // lookup the registrations for that folder
    List<TractionWebSocketEndpoint> websockets = this.reg.getWebSockets(parentFolderPath);

    // compose the message and send it
    for (TractionWebSocketEndpoint websocket : websockets) {
      // The message name is "folder-" plus the event type, such as folder-file_create.
      sendServerMessage("folder-" + eventType, filePath, parentFolderPath, websocket);
    }

  }

}
