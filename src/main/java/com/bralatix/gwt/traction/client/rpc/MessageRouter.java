/*
 * Bridges the client event bus and the server in both directions. Outgoing ClientMessageEvents
 * become JSON, sent over the ReconnectingWebSocket when it is ready and otherwise through the
 * SdkService RPC. Incoming socket text is parsed into a Message and fired as a ServerMessageEvent
 * only if it is for the current user. Socket lifecycle callbacks become
 * WebSocketStatusChangeEvents. The shared ws field is null after shutdown, or always if the
 * browser lacks WebSocket support.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Message;
import com.bralatix.gwt.traction.client.event.ClientMessageEvent;
import com.bralatix.gwt.traction.client.event.ClientMessageHandler;
import com.bralatix.gwt.traction.client.event.ServerMessageEvent;
import com.bralatix.gwt.traction.client.event.WebSocketStatusChangeEvent;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public final class MessageRouter {

    /**
     * The client handler is registered here, once per router, before the socket starts; restart()
     * and reconnect() recreate only the socket, so the registration is not repeated.
     */
    public static final MessageRouter createAndStart(Parameters params) {
        final MessageRouter router = new MessageRouter(params);
        router.registerClientMessageHandler();
        router.start();
        return router;
    }

    private final Parameters params;
    private ReconnectingWebSocket ws;

    private MessageRouter(Parameters params) {
        this.params = params;
    }

    public final void shutdown() {
        if (ws != null) {
            ws.close();
            ws = null;
        }
    }

    /**
     * With a live socket the request only takes effect while that socket is in its RECONNECTING
     * state; otherwise it is logged and ignored. Without a socket, a full restart builds a new
     * one.
     */
    public final void reconnect() {
        if (ws != null) {
            ws.requestFreshReconnectAttempt();
        } else {
            restart();
        }
    }

    public final void restart() {
        shutdown();
        start();
    }

    private final void start() {
        if (WebSocket.isSupported()) {
            ws = new ReconnectingWebSocket(getWebSocketUrl(), serverMessageHandler);
        }
    }
    
    private final void registerClientMessageHandler() {
        Global.events.addHandler(ClientMessageEvent.getType(), clientMessageHandler);
    }

    private final ClientMessageHandler clientMessageHandler = new ClientMessageHandler() {
        @Override
        public final void onClientMessage(ClientMessageEvent event) {
            final String messageJson = event.getMessage().toJSON();
            GwtUtil.consoleDebug("ClientMessageEvent: " + messageJson);
            // isReady() also checks the socket's own ready state, so messages raised while the
            // socket is connecting, reconnecting or absent go through RPC.
            if (ws != null && ws.isReady()) {
                ws.send(messageJson);
            } else {
                sendViaSdkService(messageJson);
            }
        }
        
        private final void sendViaSdkService(String message) {
            ServiceFactory.getSdkService().sendClientMessage(message, AsyncSuccessCallback.<Void> noOp());
        }
    };
    
    private final ReconnectingWebSocket.Handler serverMessageHandler = new ReconnectingWebSocket.Handler() {
        @Override
        public final void onStartup() {
            GwtUtil.consoleInfo("WebSocket startup");
            Global.events.fireEvent(WebSocketStatusChangeEvent.Status.STARTUP.createEvent());
        }

        @Override
        public final void onDisconnect() {
            GwtUtil.consoleInfo("WebSocket disconnect");
            Global.events.fireEvent(WebSocketStatusChangeEvent.Status.DISCONNECT.createEvent());
        }

        @Override
        public final void onReconnect() {
            GwtUtil.consoleInfo("WebSocket reconnect");
            Global.events.fireEvent(WebSocketStatusChangeEvent.Status.RECONNECT.createEvent());
        }

        @Override
        public void onShutdown() {
            // No need to do anything
        }

        @Override
        public final void onReconnecting(int tries) {
            // The count arrives already incremented, so these values are the fifth and tenth
            // scheduled attempts. Each event fires once per run of attempts, and again only after
            // the counter is reset.
            if (tries == 5) {
                Global.events.fireEvent(WebSocketStatusChangeEvent.Status.RECONNECTING_AUTO.createEvent());
            } else if (tries == 10) {
                Global.events.fireEvent(WebSocketStatusChangeEvent.Status.RECONNECTING_DELAYED.createEvent());
            }
        }

        @Override
        public final void onMessage(String json) {
            // A null result means the text could not be parsed; the message is logged and dropped.
            final Message msg = Message.parse(json);
            if (msg == null) {
                GwtUtil.consoleWarn("Malformed message: " + json);
                return;
            }
            // Read from Parameters on every message, so a change of current user applies to the
            // next message.
            int userId = params.getCurrentUserId();
            if (msg.isForUser(userId)) {
                Global.events.fireEvent(new ServerMessageEvent(msg));
            } else {
                GwtUtil.consoleWarn("Recipient of message (" + msg.getRecipientUserId()
                        + ") doesn't match current user (" + userId + ").");
            }
        }
    };

    private final String getWebSocketUrl() {
        // An https page gets wss and any other protocol ws; getHost includes the port when the
        // page has one, and the path is always /ws.
        String protocol = "https:".equals(Window.Location.getProtocol()) ? "wss" : "ws";
        String host = Window.Location.getHost();
        String url = protocol + "://" + host + "/ws";
        // Read at each start(), so a restart picks up a changed browser id; a null id leaves the
        // query string off.
        String browserId = params.getBrowserId();
        if (browserId == null) {
            return url;
        } else {
            return url + "?browserid=" + URL.encodePathSegment(browserId);
        }
    }
    
    public interface Parameters {
        public int getCurrentUserId();
        public String getBrowserId();
    }
}
