package com.bralatix.sdk.admin;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Common functionality between different implementations of LoginManager
 * <p>
 * The LoginManager is fundamentally dedicated to dealing with completed HTTP requests in which the client has
 * supplied, or at least expressed interest or lack therein, in authentication. The general flow of input to a
 * LoginManager is:
 *
 * <ol>
 * <li>Extract Login Credentials from the HTTP Request
 * <li>If the Authentication Credentials aren't sufficient, then bail immediately
 * <li>Use the Authenticator component to perform user authentication, including credential verification.
 * <li>Handle the Post-Authentication aspects of the HTTP request.
 * </ol>
 *
 */
public abstract class AbstractLoginManager extends SimpleUserDirectoryComponent implements LoginManager {
    /**
     * Whether the request is for the local WebDAV servlet path.
     * 
     * @param req
     * @return true if the servlet path is the local WebDAV Servlet and the requesting user is local.
     */
    public static boolean isLocalWebDAV(TractionRequest req) {
        final String servletPath = req.getServletPath();
        // Both conditions are required: the "/db" servlet path alone does not qualify a remote
        // request.
        if ("/db".equals(servletPath) && req.isLocalRequest()) {
            return true;
        }
        return false;
    }

    /**
     * Log and then invoke {@code req.invalidateSession(forLogout)}, catching any
     * {@link IllegalStateException} that may be thrown because the session is already invalid and catching and logging
     * any other {@link RuntimeException}.
     *
     * @param source
     * @param req
     * @param forLogout
     */
    public static final void tryToInvalidateSession(Class<?> source, TractionRequest req, boolean forLogout) {
        if (forLogout) {
            Debug.auth.println(source.getSimpleName(), ": invalidating current session for log out.");
        }
        else {
            Debug.auth.println(source.getSimpleName(), ": login attempt failed; invalidating current session.");
        }

        try {
            // The inner catch handles an already invalid session as a normal outcome; the outer
            // one logs any other runtime failure without rethrowing, so a logout or failed login
            // proceeds.
            try {
                req.invalidateSession(forLogout);
                Debug.auth.println(source.getSimpleName(), ": session successfully invalidated.");
            }
            catch (IllegalStateException e) {
                Debug.auth.println(source.getSimpleName(), ": session already invalid.");
            }
        }
        catch (RuntimeException e) {
            Debug.logWarning(Debug.auth, e, "Failed to retrieve or invalidate session for " + req);
        }
    }

    /**
     * Notify each LoginManager of a logout event, by having it call {@link LoginManager#removeLogin(TractionRequest, TractionResponse)}
     * @param req
     *            http request which represents a logout request
     * @param res
     *            http response for the logout request
     * @param loginManagers sequence of login managers to notify of the logout
     * @throws UserDirectoryException if something unexpected causes the logout attempt to fall short, and this
     *         exception will include any other such exceptions from other login managers as suppressed exceptions.
     */
    protected static final void removeLogin(TractionRequest req, TractionResponse res, Iterable<? extends LoginManager> loginManagers) throws UserDirectoryException {
        // Collect normally occurring exceptions
        ViewCompleteException vcE = null;
        UserDirectoryException udE = null;
        List<Exception> suppressed = new ArrayList<>();
        // Every login manager is notified even if an earlier one throws; exceptions are collected
        // and rethrown only after the loop.
        for (LoginManager loginManager: loginManagers) {
            try {
                loginManager.removeLogin(req, res);
            }
            catch (ViewCompleteException e) {
                if (vcE == null) {
                    vcE = e;
                }
                else {
                    suppressed.add(e);
                }
            }
            catch (UserDirectoryException e) {
                Debug.logInfo(Debug.auth, e, "removeLogin with " + loginManager + " produced this");
                if (udE == null) {
                    udE = e;
                }
                else {
                    suppressed.add(e);
                }
            }
            catch (Exception e) {
                // Other exceptions are logged and dropped so one failing manager cannot stop
                // logout in the rest.
                Debug.logInfo(Debug.auth, e, "removeLogin failed for " + loginManager);
            }
        }

        // A UserDirectoryException outranks a ViewCompleteException; the first of each is thrown
        // and the rest are attached as suppressed.
        if (udE != null) {
            // Finish the throw with the first ViewCompleteException we ran across
            if (vcE != null) {
                udE.addSuppressed(vcE);
            }
            suppressed.forEach(udE::addSuppressed);
            throw udE;
        }
        else if (vcE != null) {
            // Just escape with the first ViewCompleteException
            suppressed.forEach(vcE::addSuppressed);
            throw vcE;
        }
    }

    public AbstractLoginManager(UserDirectory directory, String name) {
        super(directory, name);
    }

    /**
     * Default implementation of removeLogin. Fall back to old redirect to login form if the setting told us to.
     * 
     * @param req
     * @param res
     * @throws IOException
     * @throws UserDirectoryException if the old redirect to the login form on logout is to be used
     * 
     * @see com.bralatix.sdk.admin.LoginManager#removeLogin(TractionRequest, TractionResponse)
     */
    @Override
    public void removeLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException, IOException {
        // If generating and returning the old form generation code, throw an exception here.
        if (useOldRedirectToLoginFormOnLogout()) {
            // Throwing here is how a manager opts back into the old redirect to the login form on
            // logout.
            throw new UserDirectoryException(null, this, SecurityViolationType.SecureLogoutConfirmationAndWarning.getMessage());
        }
    }

    /***
     * @see com.bralatix.sdk.admin.UserDirectoryComponent#getName()
     */
    @Override
    protected final String getDefaultName() {
        return "login_manager";
    }

    /**
     * Get the client-pluggable timer to use for external authentication.
     *
     * By default, this returns a no-op timer. Subclasses may return a timer in order to have external
     * authentication timed.
     *
     * @return A timer instance used to keep track of the time it takes to do external authentication
     */
    protected Timer getExtAuthenticationTimer() {
        return Timer.NO_OP;
    }

    /**
     * Start the external authentication timer.  Do not forget to wrap your authentication in a try-with-resources
     * block using the result of this call!
     *
     * @return An open resource that ends the external authentication timer when it is closed
     */
    protected final Resource startExtAuthenticationTimer() {
        final Timer timer = getExtAuthenticationTimer();
        // A timer that will not run gets a no-op resource, so callers can always use
        // try-with-resources.
        if (timer.willRun()) {
            // The callback receives the measured duration when the returned resource is closed.
            return timer.start(this::checkExtAuthDuration);
        }

        return ResourceUtil.NO_OP_RESOURCE;
    }

    /**
     * @return the default system login duration
     */
    protected long getDefaultLoginDuration() {
        return ServerConfiguration.getInstance().getServer().getLoginRules().defaultCookieDuration();
    }

    /**
     * Certain login managers may still wish to use the old redirect to log in form.  This is indicated by the
     * "logout_use_old_redirect" server setting being true; it defaults to false.
     *
     * @return Whether this login manager should use the old redirect to log in form on logout
     */
    protected boolean useOldRedirectToLoginFormOnLogout() {
        return ServerConfiguration.getInstance().getServer().getSettings().getBooleanProperty("logout_use_old_redirect", false);
    }

    /**
     * Check the external authentication duration
     *
     * @param extAuthenticationDuration
     */
    private final void checkExtAuthDuration(Duration extAuthenticationDuration) {
        Debug.checkPerformanceIssue(Debug.auth, null,
                getUserDirectory().getExtAuthenticationDurationChecker(), extAuthenticationDuration,
                () -> "Authentication with external service via " + this);
    }
}
