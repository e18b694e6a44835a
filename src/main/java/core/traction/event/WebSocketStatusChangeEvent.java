package core.traction.event;

import core.traction.server.jetty.TractionWebSocketEndpoint;

/**
 * Denotes a change to the status of the WebSocket
 * 
 */
public class WebSocketStatusChangeEvent {

    public static enum Status {
        OPEN,
        CLOSE
    }
    
    private Status status;
    
    private TractionWebSocketEndpoint websocket;

    
    /**
     * Initializes the event's state
     * 
     * @param ws the WebSocket whose status has changed
     * @param status the status of the WebSocket
     */
    public WebSocketStatusChangeEvent(TractionWebSocketEndpoint ws, Status status) {
        // Both values are stored as given, without null checks.
        this.websocket = ws;
        this.status = status;
    }


    /**
     * @return the status
     */
    public Status getStatus() {
        return this.status;
    }


    /**
     * @return the websocket
     */
    public TractionWebSocketEndpoint getWebSocket() {
        return this.websocket;
    }

}
