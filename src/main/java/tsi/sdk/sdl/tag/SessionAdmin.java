package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginKey;
import com.bralatix.sdk.admin.SessionLoginManager;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.server.WebServer;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * A tag that lists all the sessions on the server and lets a server administrator invalidate a single session or all
 * sessions.
 */
public class SessionAdmin extends SimpleAbstractForeach<HttpSession> {

	private static final WebServer.SessionAdminOperations sessionAdminOps() {
		return WebServer.getInstance().getSessionAdminOperations();
	}

	private static final Iterable<HttpSession> getSessions() throws IOException {
		return sessionAdminOps().getAllSessions();
	}

	private static final String formatTimeToday(Date today, long date) {
		return DateFormats.getTimeToday(new Date(date), today, 2, 2);
	}

	/**
	 * Invalidates the session of the given request if its id matches {@code sessionId} or {@code sessionId} is
	 * {@code null}. Returns {@code true} if {@code request.}{@link TractionRequest#isSelfInduced()} returns
	 * {@code true} (without invalidating anything) or if the request's own session matched; {@code false} otherwise.
	 * 
	 * @param request
	 * @param sessionId
	 * @return
	 */
	private static final boolean invalidateOwnSession(TractionRequest request, String sessionId) {
		// Self-induced requests report success without touching any session, so the caller never
		// reaches the admin invalidate call for them.
		if (request.isSelfInduced())
			return true;

		HttpSession session = request.getSession();
		// A null sessionId matches the request's own session; this is how the "removeall" action
		// invalidates the caller's session first.
		if (session != null && (sessionId == null || Objects.equals(session.getId(), sessionId))) {
			try {
				session.invalidate();
			} catch (IllegalStateException e) {
				// ignore
			}
			return true;
		}
		return false;
	}

	public SessionAdmin(Configuration config) {
		super(config);
	}

	@Override
	public final Iterable<HttpSession> getSource(Scope scope) {
		/* security check */
		try {
			// Only server admins may list or act on sessions. Other users are sent the login
			// prompt and the view stops here.
			scope.getContext().getSecurityManager().checkServerAdminX();
		} catch (AuthenticationException e) {
			TractionSecurityException.sendLoginPrompt(e, scope.getContext());
			throw new ViewCompleteException();
		}

		// possibly perform actions before returnning sessions
		performActions(scope);

		// return all sessions
		try {
			// When loading fails, null is returned and the failure is only logged.
			return getSessions();

		} catch (IOException e) {
			Debug.logError(e, "Failed to load sessions from ", scope);
			return null;
		}
	}

	public void performActions(Scope scope) {
		Context context = scope.getContext();
		CTractionUrl url = context.getUrl();
		/** name of the command variable */
		final String COMMAND_VAR = "sessionadmin_action";

		String action = SimpleProperties.loadString(url, COMMAND_VAR);
		if (StringUtils.isNotEmpty(action)) {
			// Any action needs a POST and a matching browser id before it takes effect, so a plain
			// link cannot trigger an invalidation; "refresh" goes through these checks too.
			context.getRequest().checkPostX();
			context.checkBrowserIdX();

			String errorMessage = null;

			switch (action) {
			case "refresh":
				break;

			case "sessions_remove":
				String sessionId = SimpleProperties.loadString(url, "sessionadmin_id");
				/* invalidate matching sessions */
				try {
					// When the id is the caller's own session it is invalidated directly through
					// the request, not through the server-wide operations.
					if (!invalidateOwnSession(scope.getContext().getRequest(), sessionId)) {
						/* invalidate matching sessions */
						sessionAdminOps().invalidate(sessionId);
					}

				} catch (Exception e) {
					errorMessage = e.getMessage();
				}
				break;

			case "sessions_removeall":
				Debug.logImportantInfo("Invalidate all sessions requested by " + scope.getContext().getUser() + ".");

				/* invalidate all sessions */
				try {
					/* invalidate own session */
					invalidateOwnSession(scope.getContext().getRequest(), null);

					/* invalidate all other sessions */
					sessionAdminOps().invalidateAllSessions();

				} catch (Exception e) {
					errorMessage = e.getMessage();
				}
				break;

			default:
				Debug.logWarning("Unrecognized session manager command " + action);
			}

			// Always set, even to null on success, so a message left over from an earlier
			// evaluation is not shown again.
			scope.setVariable("errorMessage", errorMessage);
			context.getTractionView().addErrorMessage(errorMessage);
		}

	}

	@Override
	protected void modifyScope(Scope scope, HttpSession session, int index) {
		scope.setVariable("id", session.getId());
		Date today = scope.getContext().getTodaysDate();
		Login<?> login;
		// Reading the attributes of a session invalidated by another thread throws
		// IllegalStateException; placeholders are shown for it then.
		try {
			LoginKey<?> key = SessionLoginManager.getLoginKeyInSession(session);
			/* possible side-effects! */
			login = SessionLoginManager.getLoginInSession(session);
			scope.setVariable("user", key != null ? key.getUsername() : "---");
			scope.setVariable("lastAccessedTime", formatTimeToday(today, session.getLastAccessedTime()));
			scope.setVariable("creationTime", formatTimeToday(today, session.getCreationTime()));
		} catch (IllegalStateException e) {
			// invalidated while we were loading the data
			scope.setVariable("user", "---");
			scope.setVariable("lastAccessedTime", "?");
			scope.setVariable("creationTime", "?");
			login = null;
		}

		int maxInactiveInterval = session.getMaxInactiveInterval();
		// A value of zero or less means the session never times out, and it is shown as "---". The
		// value is in seconds and is turned into milliseconds for formatting.
		scope.setVariable("maxInactiveInterval", maxInactiveInterval <= 0 ? "---"
				: DurationFormats.getFormattedDuration(maxInactiveInterval * 1000L));
		scope.setVariable("class", login == null ? "no-login" : "login");

	}

}
