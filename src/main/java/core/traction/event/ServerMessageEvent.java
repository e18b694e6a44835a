package core.traction.event;

import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.jetty.TractionWebSocketEndpoint;

import java.util.HashMap;

/**
 * Event for an outgoing message back to a client technology (e.g. jetty or
 * sockets.io). This is posted to the server event bus as a MessageEvent and
 * will be sent via the original connection referenced by the sessionId property.
 * 
 * Should typically only be used for one-to-one events between server and client
 * where the expectation of the client is a reply and therefore needs to get
 * back to them specifically, not broadcast to all users for that userid.
 */
public class ServerMessageEvent extends MessageEvent {

  /**
   * Broadcasts to all users but carries the session id so that only that session is logged out.
   */
  public static void sendLogoutEvent(final String sessionId) {
    try {
      // -2 addresses all users
      ServerMessageEvent event = new ServerMessageEvent("logout", -2);
      event.setSessionId(sessionId);
      Engine.events.post(event);

    } catch (RuntimeException e) {
      Debug.logError(e, "Failed to broadcast");
    }
  }

  private String sessionId;
  // websocket that was used to create this message event
  private transient TractionWebSocketEndpoint websocket;

  public ServerMessageEvent(String name, int userid) {
    this(name, userid, null);
  }

  /**
   * A null data map is allowed; MessageEvent then reports no properties.
   */
  public ServerMessageEvent(String name, int userid, HashMap<String, String> data) {
    super(name, userid, data);
  }

  public String getSessionId() {
    return this.sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }
  
  public TractionWebSocketEndpoint getTargetWebSocket() {
    return this.websocket;
  }

  public void setTargetWebSocket(final TractionWebSocketEndpoint websocket) {
    this.websocket = websocket;
  }

  
}
