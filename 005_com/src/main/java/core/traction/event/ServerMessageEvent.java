package core.traction.event;

import com.bralatix.sdk.util.log.Debug;

import core.traction.server.jetty.TractionWebSocketEndpoint;

import java.util.HashMap;

import tsi.admin.ServerAdmin;

public class ServerMessageEvent extends MessageEvent {

    
    /**
     * The sessionId to which the event is targeted, if any
     */
    private String sessionId;

    
    /**
     * The WebSocket to communicate on
     */
    private transient TractionWebSocketEndpoint websocket;
    
    
    
    /**
     * Posts a system-wide event bus message indicating a user has logged out
     * 
     * @param sessionId the sessionId that has been terminated
     */
    public static void sendLogoutEvent(String sessionId) {
        try {
            // Broadcast to all users; the session id tells which session ended.
            ServerMessageEvent logout = new ServerMessageEvent("logout", -2);
            logout.setSessionId(sessionId);
            
            ServerAdmin.events.post(logout);
        } catch (RuntimeException x) {
            Debug.logError(x, "Failed to broadcast");
        }
    }
    
    
    /**
     * Constructor which initializes state
     * 
     * @param name the name of the event
     * @param userid the id of the recipient user, or -2 to broadcast to all authenticated users
     */
    public ServerMessageEvent(String name, int userid) {
        // No property map; getProperty then returns null for every key.
        this(name, userid, null);
    }
    
    
    /**
     * Constructor which initializes state
     * 
     * @param name the name of the event
     * @param userid the id of the recipient user, or -2 to broadcast to all authenticated users
     * @param data map of properties
     */
    public ServerMessageEvent(String name, int userid, HashMap<String, String> data) {
        super(name, userid, data);
    }
    
    
    /**
     * @return the sessionId to which the event is targeted, if any
     */
    public String getSessionId() {
        return this.sessionId;
    }
    
    
    /**
     * Sets the sessionId to which the event is targeted
     * @param sessionId the sessionId to which the event is targeted
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    
    /**
     * @return the WebSocket to communicate on
     */
    public TractionWebSocketEndpoint getTargetWebSocket() {
        // Null until a target is set; transient, so not kept through serialization.
        return this.websocket;
    }
    
    
    /**
     * Sets the WebSocket to communicate on
     * @param websocket the WebSocket to communicate on
     */
    public void setTargetWebSocket(TractionWebSocketEndpoint websocket) {
        this.websocket = websocket;
    }
}
