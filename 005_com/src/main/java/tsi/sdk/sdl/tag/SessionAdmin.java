/*
 * Lists every HTTP session the web server reports to a server administrator and lets the page
 * invalidate one or all of them. getSource first checks server admin rights; on failure it sends a
 * login prompt and ends the view. It then runs performActions before loading sessions, so the list
 * is fetched after any requested invalidation. Actions come from URL properties and need a POST
 * and a browser id check. Failures are reported through the errorMessage variable and the view's
 * error messages, and modifyScope exposes each session's id, user, times, timeout and a login
 * class to the loop body.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.admin.SessionLoginManager;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginKey;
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
     * Invalidate the session associated with the current view whenever possible without causing an exception.
     */
    private static final boolean invalidateOwnSession(TractionRequest request, String sessionId) {
        // A self-induced request counts as handled, so callers skip the server-side invalidation
        // for it.
        if (request.isSelfInduced()) {
            return true;
        }

        HttpSession session = request.getSession();
        // A null sessionId matches any id, so "removeall" always drops the requester's own session
        // here; otherwise only a matching id is invalidated through the request.
        if (session != null && (sessionId == null || Objects.equals(session.getId(), sessionId))) {
            try {
                session.invalidate();
            } catch (IllegalStateException e) {
                // It's already invalidated.
            }
            // True tells the caller the target was the requester's own session and needs no
            // further invalidation.
            return true;
        }
        return false;
    }

    @Override
    public final Iterable<HttpSession> getSource(Scope scope) {
        try {
            scope.getContext().getSecurityManager().checkServerAdminX();
        } catch (AuthenticationException e) {
            TractionSecurityException.sendLoginPrompt(e, scope.getContext());
            // Stops rendering once the login prompt has been sent.
            throw new ViewCompleteException();
        }

        performActions(scope);

        try {
            return getSessions();
        } catch (IOException e) {
            Debug.logError(e, "Failed to load sessions from ", scope);
            // A load failure is logged and yields null instead of propagating.
            return null;
        }
    }

    public void performActions(Scope scope) {
        Context context = scope.getContext();
        CTractionUrl url = context.getUrl();
        String action = SimpleProperties.loadString(url, "sessionadmin_action");
        if (StringUtils.isNotEmpty(action)) {
            // Both checks run before any action is dispatched, including "refresh" and
            // unrecognized commands.
            context.getRequest().checkPostX();
            context.getSecurityManager().checkBrowserIdX(context);

            String errorMessage = null;
            switch (action) {
                case "sessions_remove":
                    String sessionId = SimpleProperties.loadString(url, "sessionadmin_id");
                    try {
                        // The requester's own session is invalidated through its request; only
                        // other sessions go through the server's admin operations.
                        if (!invalidateOwnSession(scope.getContext().getRequest(), sessionId)) {
                            sessionAdminOps().invalidate(sessionId);
                        }
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                    }
                    break;

                case "sessions_removeall":
                    Debug.logImportantInfo("Invalidate all sessions requested by " + scope.getContext().getUser() + ".");
                    try {
                        // The result is ignored because every session is invalidated right after
                        // anyway.
                        invalidateOwnSession(scope.getContext().getRequest(), null);
                        sessionAdminOps().invalidateAllSessions();
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                    }
                    break;

                case "refresh":
                    // Nothing.
                    break;

                default:
                    Debug.logWarning("Unrecognized session manager command " + action);
                    break;
            }

            // errorMessage stays null unless a removal threw; it is set in scope whichever action
            // ran.
            scope.setVariable("errorMessage", errorMessage);
            context.getTractionView().addErrorMessage(errorMessage);
        }
    }

    @Override
    protected void modifyScope(Scope scope, HttpSession session, int index) {
        scope.setVariable("id", session.getId());

        Login<?> login;
        Date today = scope.getContext().getTodaysDate();
        try {
            // Reading an invalidated session throws IllegalStateException, which the catch below
            // turns into placeholder values.
            LoginKey<?> key = SessionLoginManager.getLoginKeyInSession(session);
            login = SessionLoginManager.getLoginInSession(session);

            scope.setVariable("user", key != null ? key.getUsername() : "---");
            scope.setVariable("lastAccessedTime", formatTimeToday(today, session.getLastAccessedTime()));
            scope.setVariable("creationTime", formatTimeToday(today, session.getCreationTime()));
        } catch (IllegalStateException e) {
            scope.setVariable("user", "---");
            scope.setVariable("lastAccessedTime", "?");
            scope.setVariable("creationTime", "?");
            login = null;
        }

        int maxInactiveInterval = session.getMaxInactiveInterval();
        // A non-positive interval means no timeout; otherwise seconds become milliseconds, so 1800
        // is formatted from 1800000.
        scope.setVariable("maxInactiveInterval", maxInactiveInterval <= 0 ? "---" : DurationFormats.getFormattedDuration(maxInactiveInterval * 1000L));

        // login is null both when no login is stored and when the session was already invalid.
        scope.setVariable("class", login == null ? "no-login" : "login");
    }
}
