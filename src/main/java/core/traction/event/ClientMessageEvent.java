package core.traction.event;

import core.traction.server.jetty.TractionWebSocketEndpoint;

import java.util.HashMap;

/**
 * Represents a message sent from the client to the server to process
 */
public class ClientMessageEvent extends MessageEvent {

    
    /**
     * The WebSocket to communicate on
     */
    private transient TractionWebSocketEndpoint websocket;
    
    
    /**
     * Constructor which initializes state
     * 
     * @param name the name of the event
     * @param userid the id of the recipient user, or -2 to broadcast to all authenticated users
     * @param data map of properties
     */
    public ClientMessageEvent(String name, int userid, HashMap<String, String> data) {
        // A recipient of -2 makes the message consumable by every authenticated user, as
        // MessageEvent.isForUser checks.
        super(name, userid, data);
    }
    
    
    /**
     * @return the WebSocket to communicate on
     */
    public TractionWebSocketEndpoint getSourceWebSocket() {
        // Null until setSourceWebSocket is called; the field is transient, so it is also absent
        // after deserialization.
        return this.websocket;
    }
    
    
    /**
     * Sets the WebSocket to communicate on
     * @param websocket the WebSocket to communicate on
     */
    public void setSourceWebSocket(TractionWebSocketEndpoint websocket) {
        this.websocket = websocket;
    }
    
}
