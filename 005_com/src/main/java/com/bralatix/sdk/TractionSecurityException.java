/*
 * Signals that a request needs authentication, and leaves the actual response, a login prompt or
 * redirect, to subclasses through the abstract bail and sendRedirect pairs. Each pair takes either
 * a Context or an explicit request and response. sendLoginPrompt triggers bail and turns its
 * IOException into an unchecked TractionRuntimeException. The HTTP status reported for this
 * exception is always 403 Forbidden.
 */
package com.bralatix.sdk;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * An exception which redirects a user to log in.
 *
 *
 */
public abstract class TractionSecurityException extends TractionException {

	private static final long serialVersionUID = 8944884705720219199L;
	
	public static final void sendLoginPrompt(
            TractionSecurityException _e,
            Context _ctx)
            throws TractionRuntimeException {
        // Only the Context form of bail is used here, and the checked IOException is wrapped so
        // callers need not declare it.
        try {
            _e.bail(_ctx);
        }
        catch (IOException e) {
            throw new TractionRuntimeException(e);
        }
    }

    public TractionSecurityException() {
        super();
    }

    public TractionSecurityException(String message) {
        super(message);
    }

    public TractionSecurityException(Throwable cause) {
        super(cause);
    }

    public TractionSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public TractionSecurityException(String message, int flags) {
        super(message, flags);
    }

    public TractionSecurityException(String message, Throwable cause, int flags) {
        super(message, cause, flags);
    }

    public abstract void sendRedirect(Context sdkContext) throws IOException;
    
    public abstract void sendRedirect(TractionRequest request,
    		TractionResponse response) throws IOException;

    /**
     * Responds to the request by asking the client for authentication.
     *
     * @param context the context you're trying to access
     * @throws IOException if things go badly
     */
    public abstract void bail(Context context) throws IOException;
    
    public abstract void bail(TractionRequest request, TractionResponse response)
    		throws IOException;
    
    /**
     * Fixed at 403 regardless of any flags given to the constructor.
     */
    @Override
    public int getHttpResponseStatusCode() {
    	return HttpServletResponse.SC_FORBIDDEN;
    }
}
