package core.traction.server.jetty;

import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SessionLoginManager;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * Session handler that gives "remember me" logins a long-lived session cookie.
 */
public class TractionSessionHandler extends SessionHandler {

	/**
	 * 157680000 seconds is 365 * 5 days times 86400, about five years.
	 */
	public static final int MAX_COOKIE_EXPIRATION = 157680000;

	@Override
	public HttpCookie getSessionCookie(HttpSession session, String contextPath, boolean requestIsSecure) {
		// Only the max age changes for a "remember me" login; every other cookie attribute comes
		// from the default cookie.
		HttpCookie sessionCookie = super.getSessionCookie(session, contextPath, requestIsSecure);
		//if there is a login, and that login is "remember me", make a new cookie!
		Login<?> login = SessionLoginManager.getLoginInSession(session, null);

		if (login != null && login.isRememberMe()) {
			sessionCookie = getRememberMeCookie(sessionCookie);
		}
		return sessionCookie;
	}

	public HttpCookie getRememberMeCookie(HttpCookie cookie) {
		// Copies every attribute of the given cookie except the max age, which is set to
		// MAX_COOKIE_EXPIRATION.
		return new HttpCookie(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath(), MAX_COOKIE_EXPIRATION, cookie.isHttpOnly(), cookie.isSecure(), cookie.getComment(), cookie.getVersion());
	}

}
