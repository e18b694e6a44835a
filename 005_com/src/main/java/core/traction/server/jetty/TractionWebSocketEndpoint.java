/*
 * Serves the /ws WebSocket endpoint. On open it reads the HTTP session and the BrowserID check
 * result that TractionWebsocketConfigurator stored in the endpoint config during the handshake,
 * and it resolves the logged-in named user. It then either registers the socket with the
 * MessageRouter or closes it. The userId field starts at -102 and changes only when a named
 * account is found; the message and close handlers ignore the socket while it stays at -102.
 * Outgoing text goes through sendMessageAsync, and equality follows the wrapped container Session.
 */
package core.traction.server.jetty;

import com.bralatix.admin.SessionLoginManager;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.RequestReadFailureMessageException;
import com.bralatix.sdk.ResponseWriteFailureMessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.server.ProblemInfo_;
import core.traction.server.WebServer;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EncodeException;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.eclipse.jetty.websocket.core.exception.WebSocketTimeoutException;

import tsi.admin.ServerAdmin;

@ServerEndpoint(
        value = "/ws"
        , configurator = TractionWebsocketConfigurator.class
    )
public class TractionWebSocketEndpoint {
    /**
     * Result of getOpenStatus. The default getCloseReason returns null, and open treats a
     * disallowed status with a null reason as a plain close.
     */
    protected static interface OpenStatus {
        public boolean isAllowed();
        public default CloseReason getCloseReason() {
            return null;
        }
    }
    
    protected final static OpenStatus OPEN_STATUS_DISALLOWED_GENERIC = new OpenStatus() {
        public final boolean isAllowed() {
            return false;
        }
    };
    
    protected final static OpenStatus OPEN_STATUS_ALLOWED_GENERIC = new OpenStatus() {
        public final boolean isAllowed() {
            return true;
        }
    };
    
    /**
     * A disallowed status that carries a CloseReason, so open closes the client with that code and
     * text instead of a bare close.
     */
    protected final static class DisallowedOpenStatus implements OpenStatus {
        private final CloseReason reason;
        
        private DisallowedOpenStatus(final CloseReason reason) {
            this.reason = reason;
        }
        
        public final boolean isAllowed() {
            return false;
        }
        
        public final CloseReason getCloseReason() {
            return this.reason;
        }
    }
    
    /**
     * Async send callback that ignores the SendResult, so failures of asynchronous sends are not
     * reported.
     */
    private final static class NoOpResultHandler implements SendHandler {
        public void onResult(SendResult result) {
        }
    }
    
    private Session client;
    
    private HttpSession httpSession;
    
    //Until a named user is found, assume that this client
    //is invalid (-102).
    //
    private int userId = -102;
    
    /**
     * Start reading from Meter.websocketLifecycle, set only by onOpenAllowed; while it is -1,
     * close does not end the lifecycle meter.
     */
    private long openNanos = -1L;

    public static final MessageRouter getRouter() {
        return WebServer.getInstance().getMessageRouter();
    }
    
    @OnOpen
    public void open(final Session client, final EndpointConfig config) throws IOException {
        this.client = client;
        
        // Reads the HttpSession that modifyHandshake put into the config's user properties for
        // this handshake.
        this.httpSession = TractionWebsocketConfigurator.getSession(config);
        
        // userId must be resolved before getOpenStatus runs, because that check rejects any socket
        // still at -102.
        final Login<?> login = SessionLoginManager.getLoginInSession(this.httpSession);
        if(login != null){
            final String username = login.getUsername();
            if(username != null){
                final User user = Engine.atoms.getUser(username);
                // Only named accounts get a real id. Any other user leaves userId at -102, and
                // getOpenStatus then denies the socket.
                if(user.isNamedAccount()){
                    this.userId = user.getId();
                }
            }
        }
        
        // There are three outcomes: allowed registers with the router, disallowed with a reason
        // closes with that reason, and disallowed without one closes plainly through onOpenDenied.
        final OpenStatus status = getOpenStatus(config);
        if(status.isAllowed()){
            onOpenAllowed();
        }
        else if(status.getCloseReason() != null){
            this.client.close(status.getCloseReason());
        }
        else{
            onOpenDenied();
        }
    }

    @OnMessage
    public void message(final String message) throws IOException, EncodeException {
        // Text from a socket without a named user is dropped silently instead of being routed.
        if(this.userId != -102){
            getRouter().onSocketMessage(this, message);
        }
    }

    @OnClose
    public void close() {
        if(this.userId != -102){
            getRouter().onSocketClose(this);
            
            // The lifecycle meter is ended only if onOpenAllowed started it, which openNanos
            // records by no longer being -1.
            if(this.openNanos != -1L){
                Meter.websocketLifecycle.end(this.openNanos);
            }
        }
    }
    
    @OnError
    public void error(final Session session, Throwable e) throws IOException {
        //translate exception to a more specific exception, if appropriate
        if (e instanceof ClosedChannelException) {
            e = new RequestReadFailureMessageException(e);
        } else if (e instanceof WebSocketTimeoutException) {
            e = new ResponseWriteFailureMessageException(e);
        }

        // Logged with no request and a status code of -1. The error is neither rethrown nor used
        // to close the session here.
        ProblemInfo_.forErrorAndResponseStatusCode(null, e, -1).log();
    }

    public HttpSession getHttpSession() {
        return this.httpSession;
    }
    
    public String getSessionId() {
        return this.getHttpSession().getId();
    }
    
    public Session getClient() {
        return client;
    }
    
    public int getUserId() {
        return this.userId;
    }
    
    public User_ getUser() {
        return Engine.atoms.getUser(getUserId());
    }
    
    public void sendMessageAsync(final String message) {
        // The meter is ended in finally, so it also times sends that throw. It measures only the
        // handoff to the async remote, not delivery.
        final long startNanos = Meter.websocketSendMessage.start();
        try{
            // A closed client is skipped silently, and any exception from the send is logged and
            // swallowed, so callers never see it.
            if(this.client.isOpen()){
                this.client.getAsyncRemote().sendText(message, new NoOpResultHandler());
            }
        }
        catch(final Throwable t){
            Debug.logError(t, "Exception during sendMessageAsync");
        }
        finally{
            Meter.websocketSendMessage.end(startNanos);
        }
    }
    
    @Override
    public int hashCode() {
        //defer hash code and equality to the underlying 
        //jetty server-side client connection wrapper
        return this.client.hashCode();
    }
    
    @Override
    public boolean equals(final Object o) {
        if(o instanceof TractionWebSocketEndpoint){
            final TractionWebSocketEndpoint other = (TractionWebSocketEndpoint)o;
            return this.client.equals(other.client);
        }
        else{
            return false;
        }
    }

    protected OpenStatus getOpenStatus(final EndpointConfig config) {
        // The checks run in order: server-wide WebSocket support, then a named user, then the
        // BrowserID result. The first failure decides the status.
        if(!ServerAdmin.getServerSettings().supportsWebSockets()){
            Debug.http.println("Ignoring and immediately closing websocket request (websocket support is disabled).");
            return OPEN_STATUS_DISALLOWED_GENERIC;
        }
        
        final boolean userIsNamed = this.userId != -102;
        if(!userIsNamed){
            Debug.http.println("Ignoring and immediately closing websocket request from invalid / unauthenticated / non-named user.");
            return OPEN_STATUS_DISALLOWED_GENERIC;
        }
        
        // A null result is treated as passing. The configurator stores an error only when the
        // BrowserID check threw, so a passed or skipped check leaves nothing here.
        final MessageException errorChecking = TractionWebsocketConfigurator.getBrowserIdMismatchError(config);
        if(errorChecking == null){
            return OPEN_STATUS_ALLOWED_GENERIC;
        }
        
        Debug.logInfo(Debug.http, errorChecking, 
            "Websocket upgrade for user " + getUser() + 
            ": failed to match BrowserID cookie with browserid request parameter." + 
            " This may indicate a CSRF attack or just an out-of-date client."
        );
        
        // The reason text is cut to 123 UTF-8 bytes and ends in "..." when shortened. A close
        // frame payload holds 125 bytes, and 2 of them carry the status code.
        final CloseReason reason = new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, 
                SnippetUtil.truncateEncodedBytes(errorChecking.getMessage(), 123, StandardCharsets.UTF_8, "..."));
        return new DisallowedOpenStatus(reason);
    }
    
    private final void onOpenAllowed() {
        // openNanos is set before registering with the router, so that close can end the lifecycle
        // meter for this socket.
        this.openNanos = Meter.websocketLifecycle.start();
        getRouter().onSocketOpen(this);
    }
    
    private final void onOpenDenied() throws IOException {
        // Closed without a reason; used when getOpenStatus returned none.
        this.client.close();
    }
}
