package tsi.auth;

import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/** Base exception class for the authentication package.  Implements
 * {@link TractionSecurityException} redirection by delegating to {@link #sendRedirectImpl(TsiServletRequest, TsiServletResponse)}
 * and then completing the view.
 * @see AuthProvider
 * @see AuthProviderSet
 */
public abstract class AuthException extends TractionSecurityException {
    /**
     * Changing this value breaks deserialization of instances serialized with the current value.
     */
    private static final long serialVersionUID = 4496736477070631411L;
    
    protected static final AuthProvider getAuthProvider() {
        return AuthProviderSet.getCurrentProvider();
    }

    protected AuthException() {
        super();
    }

    protected AuthException(Throwable cause) {
        super(cause);
    }
    
    @Override
    public final void sendRedirect( TractionRequest req, TractionResponse res ) throws IOException {
        // The casts assume the request and response passed in are the tsi servlet types; anything
        // else throws ClassCastException.
        sendRedirectImpl((TsiServletRequest)req,(TsiServletResponse)res);
        throw new ViewCompleteException();
    }

    protected abstract void sendRedirectImpl( TsiServletRequest req, TsiServletResponse res ) throws IOException;

}
