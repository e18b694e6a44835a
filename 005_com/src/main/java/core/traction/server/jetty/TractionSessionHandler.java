package core.traction.server.jetty;

import com.bralatix.admin.SessionLoginManager;
import com.bralatix.sdk.admin.Login;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * Session handler that extends the cookie lifetime for remember-me logins.
 */
public class TractionSessionHandler extends SessionHandler {
    /*
     * Max age of the remember-me session cookie, in seconds (five years).
     */
    public static final int MAX_COOKIE_EXPIRATION = 157680000;
    
    /**
     * Gives the session cookie a long max age when the session's login is a remember-me login.
     * 
     * @see org.eclipse.jetty.server.session.SessionHandler#getSessionCookie(javax.servlet.http.HttpSession, java.lang.String, boolean)
     */
    @Override
    public HttpCookie getSessionCookie(final HttpSession session, final String contextPath, final boolean requestIsSecure) {
        // Other sessions keep the superclass cookie and its default max age.
        final HttpCookie cookie = super.getSessionCookie(session, contextPath, requestIsSecure);
        
        final Login<?> login = SessionLoginManager.getLoginInSession(session, null);
        if (login != null && login.isRememberMe()) {
            return getRememberMeCookie(cookie);
        }
        
        return cookie;
    }

    /**
     * @return a new HttpCookie object with the max-age parameter set to {@value #MAX_COOKIE_EXPIRATION}
     */
    public HttpCookie getRememberMeCookie(HttpCookie cookie) {
        return new HttpCookie(
                cookie.getName(), 
                cookie.getValue(), 
                cookie.getDomain(), 
                cookie.getPath(), 
                MAX_COOKIE_EXPIRATION, 
                cookie.isHttpOnly(), 
                cookie.isSecure(), 
                cookie.getComment(), 
                cookie.getVersion()
                );
    }
}
