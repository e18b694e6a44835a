/*
 * Wraps a LoginException as an SDK AuthenticationException, so that redirecting or bailing out of
 * a request is handed to the LoginException kept as the cause. Both sendRedirect overloads and
 * both bail overloads end in the cause's own sendRedirect. Before that, they cast the SDK context,
 * or the request and response, to the server's types.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;

import java.io.IOException;

import tsi.auth.LoginException;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;

/**
 * Extension to com.bralatix.sdk.AuthenticationException so that
 * we can inject the specialized "sendRedirect" implementation provided by
 * the underlying LoginException.
 */
public final class AuthenticationException_
       extends AuthenticationException {

    /** Generated serialVersionUID */
    private static final long serialVersionUID = -5168698340324311950L;

    /**
     * Constructor... can only be created based on an existing LoginException
     */
    public AuthenticationException_(LoginException ae) {
        // The original message's string form becomes the message and the LoginException becomes
        // the cause. A null original message would throw NullPointerException here.
        super(ae.getOriginalMessage().toString(), ae, 3);
    }

    /**
     * @see com.bralatix.sdk.AuthenticationException#sendRedirect(com.bralatix.sdk.Context)
     */
    @Override
	public void sendRedirect(Context context) throws IOException {
        // The cast needs the Context to be a Context_; any other implementation throws
        // ClassCastException.
        Context_ ctx = (Context_)context;
        getCauseAsLoginException().sendRedirect(ctx.req, ctx.res);
    }

    /**
     * @see com.bralatix.sdk.AuthenticationException#sendRedirect(com.bralatix.sdk.TractionRequest, com.bralatix.sdk.TractionResponse)
     */
    @Override
	public void sendRedirect(TractionRequest req, TractionResponse res)
                throws IOException {
        // The request and response must be the server's servlet types, or the casts throw
        // ClassCastException.
        sendRedirect_((TsiServletRequest)req, (TsiServletResponse)res);
    }
    
    /**
     * @see com.bralatix.sdk.AuthenticationException#bail(com.bralatix.sdk.TractionRequest, com.bralatix.sdk.TractionResponse)
     */
    @Override
	public void bail(TractionRequest req, TractionResponse res)
                throws IOException {
        // Bailing out does nothing more than redirect.
        sendRedirect(req, res);
    }

    /**
     * @see com.bralatix.sdk.AuthenticationException#bail(com.bralatix.sdk.Context)
     */
    @Override
    public final void bail(Context context) throws IOException
    {
      sendRedirect(context);
    }

    private final void sendRedirect_(TsiServletRequest req, TsiServletResponse res)
                throws IOException {
        getCauseAsLoginException().sendRedirect(req, res);
    }

    private final LoginException getCauseAsLoginException() {
        // The constructor always passes a LoginException as the cause, so this cast holds.
        return (LoginException)getCause();
    }
}
