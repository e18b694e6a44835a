/*
 * Hooks into the WebSocket handshake for the /ws endpoint. modifyHandshake copies the HTTP session
 * into the endpoint config's user properties, and it also stores the MessageException when the
 * BrowserID check throws. The static getters let the endpoint read both back in its open handler.
 * The entries are keyed by the HttpSession class name and a fixed error key, so writers and
 * readers must go through the same helpers. checkOrigin adds a security-settings origin check on
 * top of the default one.
 */
package core.traction.server.jetty;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import javax.servlet.http.HttpSession;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import tsi.admin.ServerAdmin;
import tsi.admin.security.SecurityAdmin;
import tsi.http.BrowserId;

public class TractionWebsocketConfigurator extends ServerEndpointConfig.Configurator {
    private static final String sessionUserPropertyKey() {
        return HttpSession.class.getName();
    }
    
    private static final String browserIdMismatchErrorKey() {
        return "__browserIdMismatchError";
    }
    
    /**
     * The error key is written only when a mismatch was caught, and the endpoint treats a null
     * result as passing.
     */
    public static final MessageException getBrowserIdMismatchError(final EndpointConfig config) {
        final Object obj = config.getUserProperties().get(browserIdMismatchErrorKey());
        return ObjectsUtil.castIfAssignmentCompatible(obj, MessageException.class);
    }
    
    public static final HttpSession getSession(final EndpointConfig config) {
        final Object obj = config.getUserProperties().get(sessionUserPropertyKey());
        return ObjectsUtil.castIfAssignmentCompatible(obj, HttpSession.class);
    }
    
    public static final void setSession(final EndpointConfig config, final HttpSession session) {
        config.getUserProperties().put(sessionUserPropertyKey(), session);
    }
    
    public static final void setSession(final ServerEndpointConfig config, final HandshakeRequest request) {
        setSession(config, getSession(request));
    }
    
    private static final void setBrowserIdCheckResult(final ServerEndpointConfig config, final HandshakeRequest request) {
        // When websockets_skip_csrf_checks is set, no error is stored, so every handshake passes
        // this check.
        if(ServerAdmin.getServerSettings().getBooleanProperty("websockets_skip_csrf_checks")){
            Debug.logInfo("Skipping disabled websocket CSRF check.");
            return;
        }
        
        try {
            BrowserId.checkWebsocketX(request);
        }
        catch(final MessageException errorChecking) {
            // The error is stored rather than thrown, so the handshake completes and the endpoint
            // can then close the socket with a policy-violation reason built from this message.
            config.getUserProperties().put(browserIdMismatchErrorKey(), errorChecking);
        }
    }
    
    private static final HttpSession getSession(final HandshakeRequest request) {
        return ObjectsUtil.castIfAssignmentCompatible(request.getHttpSession(), HttpSession.class);
    }
    
    /* (non-Javadoc)
     * @see javax.websocket.server.ServerEndpointConfig.Configurator#modifyHandshake(javax.websocket.server.ServerEndpointConfig, javax.websocket.server.HandshakeRequest, javax.websocket.HandshakeResponse)
     */
    @Override
    public void modifyHandshake(final ServerEndpointConfig config, final HandshakeRequest request, final HandshakeResponse response) {
        super.modifyHandshake(config, request, response);
        
        //save the session in the config
        setSession(config, request);
        
        //check the validity of the Websocket-specific BrowserID identifiers.
        //we store validity status in the config so that we can retrieve it later.
        setBrowserIdCheckResult(config, request);
        
        request.getHeaders();
    }
    
    /* (non-Javadoc)
     * @see javax.websocket.server.ServerEndpointConfig.Configurator#checkOrigin(java.lang.String)
     */
    @Override
    public boolean checkOrigin(String originHeaderValue) {
        // The Origin value must pass both the default check and SecurityAdmin.checkOriginQ. A
        // rejection by the second check is logged with the header value.
        if(!super.checkOrigin(originHeaderValue)){
            return false;
        }
        
        if(SecurityAdmin.checkOriginQ(originHeaderValue)){
            return true;
        }
        
        Debug.logWarning("Failed to validate origin header '" + originHeaderValue + "' for this websocket upgrade.");
        return false;
    }

}
