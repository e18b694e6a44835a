package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.admin.kerberos.KerberosConfig;
import com.bralatix.sdk.http.TractionRequest;

/**
 * This is how {@link AbstractLoginManager} should respond.
 */
@Beta
public enum AuthorizationMode {
    
    /**
     * No authorization header was sent.
     */
    NONE,
    /**
     * No authorization header was sent, but the protocol may be skipped.
     */
    NONE_ALLOW_SKIP,
    
    /** Request will be authenticated based on its specific authentication protocol. */
    PROTOCOL,
    
    /** Request will be authenticated with Basic authentication. */
    BASIC,
    
    /** The client sent normal HTTP authorization, but no other protocol data; but may only authenticate via some other protocol. */
    PROTOCOL_EXPECTED,
    
    /** The client sent normal HTTP authorization, but no other protocol data; and can authenticate via Basic. */
    BASIC_OR_PROTOCOL_EXPECTED;
    
    /**
     * Matched as a case-sensitive prefix of the Authorization header, so "basic ..." does not
     * yield BASIC.
     */
    public static final String HEADER_VALUE_PART_BASIC = "Basic";
    
    /**
     * Inputs for get(); the header value passed to hasProtocolSpecificHeader is the one returned
     * by getAuthorizationHeader.
     */
    public static interface Parameters {
        String getAuthorizationHeader();
        boolean hasProtocolSpecificHeader(String headerValue);
        boolean allowSkipProtocol();
        boolean useBasic();
    }
    
    public static abstract class DefaultParameters implements Parameters {
        protected final TractionRequest req;
        protected DefaultParameters(TractionRequest req) {
            this.req = req;
        }
        @Override public final String getAuthorizationHeader() {
            return req.getHeader("Authorization");
        }
    }
    
    /**
     * Checks run in a fixed order: missing header, then protocol data, then Basic. A header that
     * is both protocol-specific and Basic yields PROTOCOL, because that check comes first.
     */
    public static final AuthorizationMode get(Parameters params) {
        // Use the header value only if such has been provided.
        String authHeaderValue = params.getAuthorizationHeader();
        if (authHeaderValue == null) {
            if (params.allowSkipProtocol())
                return NONE_ALLOW_SKIP;
            else
                return NONE;
        }
        
        // The header carries protocol-specific data.
        if (params.hasProtocolSpecificHeader(authHeaderValue))
            return PROTOCOL;
        
        // Read only once a header is present, so useBasic() is never consulted for NONE,
        // NONE_ALLOW_SKIP or PROTOCOL.
        boolean useBasic = params.useBasic();
        
        // The client sent Basic credentials and Basic is allowed.
        if (useBasic && authHeaderValue.startsWith(HEADER_VALUE_PART_BASIC))
            return BASIC;
        
        // We can still get Basic authentication.
        if (useBasic)
            return BASIC_OR_PROTOCOL_EXPECTED;
        
        // A header that is neither protocol data nor allowed Basic gets this result, even when it
        // starts with "Basic".
        return PROTOCOL_EXPECTED;
    }
    
    /** Is Basic authentication good? */
    private static final boolean doBasic(KerberosConfig kerb, TractionRequest req) {
        // If unsatisfied, then also check WebDAV requests, which are allowed
        // for local connections only.
        if (!basicOkay(kerb, req) &&
            !AbstractLoginManager.isLocalWebDAV(req))
            return false;
        else
            return true;
    }
    
    /** Is Basic authentication okay and good? */
    private static final boolean basicOkay(KerberosConfig kerb, TractionRequest req) {
        // Basic needs to be enabled, and then either a secure request or an explicit
        // insecure-Basic setting.
        return
            kerb.getEnableBasic() &&
            (req.isSecure() || kerb.getInsecureBasic());
    }
    
    
}
