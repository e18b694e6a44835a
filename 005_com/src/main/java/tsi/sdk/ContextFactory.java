package tsi.sdk;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.User_;

import java.io.IOException;

import tsi.auth.AuthException;
import tsi.auth.PasswordChangeRequiredException;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * Builds Context_ instances for requests; the four InitParameters constants cover every
 * combination of requiring a user and requiring a project.
 */
public final class ContextFactory {

    // Implementation of InitParameters.  This decouples the parameter interface from the
    // implementation of Context_.
    private static final class SimpleInitParameters implements Context_.InitParameters {

        private final boolean noUserOK;
        private final boolean noProjectOK;

        public SimpleInitParameters(boolean noUserOK, boolean noProjectOK) {
            this.noUserOK = noUserOK;
            this.noProjectOK = noProjectOK;
        }

        @Override
        public final boolean noProjectOk() {
            return noProjectOK;
        }

        @Override
        public final boolean noUserOk() {
            return noUserOK;
        }

    }

    /**
     * Neither a user nor a project is required, as for the login page.
     */
    public static final Context_.InitParameters NO_USER_NO_PROJECT =
        new ContextFactory.SimpleInitParameters(true, true);
    /**
     * No user is required but a project is; used when visitors should fall back to a null context
     * instead of a redirect.
     */
    public static final Context_.InitParameters NO_USER_REQ_PROJECT =
        new ContextFactory.SimpleInitParameters(true, false);
    public static final Context_.InitParameters REQ_USER_NO_PROJECT =
        new ContextFactory.SimpleInitParameters(false, true);
    public static final Context_.InitParameters REQ_USER_REQ_PROJECT =
        new ContextFactory.SimpleInitParameters(false, false);

    // Creates and returns a Context_ for a typical, normal Traction pageload or other request.
    //
    // If authentication fails, the redirect carried by the AuthException is sent.
    //
    // If an unexpected error occurs and cannot be handled gracefully, this method throws a
    // TractionRuntimeException or one of its subclasses.
    public static final Context_ createNormal(final TsiServletRequest req,
                                              final TsiServletResponse res) {
        try {
            return create(req, res, REQ_USER_REQ_PROJECT);
        }
        catch (AuthException e) {
            // handleAuthException either sends the redirect or throws ViewCompleteException, so
            // reaching the next line means neither happened.
            handleAuthException(req, res, e);
            throw new AssertionError(
                "Context_ should have been initialized or an Exception should have been thrown.");
        }
    }

    // Creates and returns a Context_ for a typical Traction request.
    //
    // If an error occurs, this method throws the error.
    //
    public static final Context_ createWithNoRedirect(final TsiServletRequest req,
                                                      final TsiServletResponse res)
        throws AuthException {
        // Unlike createNormal, an AuthException reaches the caller and no redirect is sent.
        return create(req, res, REQ_USER_REQ_PROJECT);
    }

    // Creates and returns a Context_ for the Login page, which involves no authentication.
    public static final Context_ createForLogin(final TsiServletRequest req,
                                                final TsiServletResponse res)
        throws TractionRuntimeException {
        try {
            return create(req, res, NO_USER_NO_PROJECT);
        }
        catch (PasswordChangeRequiredException e) {
            // Only a required password change redirects on login; any other AuthException is
            // treated as unexpected below.
            handleAuthException(req, res, e);
            throw new AssertionError(
                "Context_ should have been initialized or an Exception should have been thrown.");
        }
        catch (AuthException e) {
            // not expected
            Debug.logError(e, "AuthException encountered in createForLogin");
            throw new TractionRuntimeException(
                "There was an unexpected error while fulfilling this request (code 66394). " +
                "Please submit this feedback report to Traction Software.", e);
        }
    }

    // Creates a Context_ without requiring a user, for pageloads where visitors should not be
    // redirected.  Returns null if authentication fails, so callers must handle a null context.
    public static final Context_ createContextDefaultToVisitor(final TsiServletRequest req,
                                                               final TsiServletResponse res) {
        try {
            return create(req, res, NO_USER_REQ_PROJECT);
        }
        catch (AuthException ae) {
            // A failed authentication yields null rather than a redirect, so callers must check
            // for null.
            return null;
        }
    }

    /**
     * All non-testing factory methods go through here, so the InitParameters passed decide whether
     * a missing user or project is an error.
     */
    public static final Context_ create(final TsiServletRequest req,
                                        final TsiServletResponse res,
                                        final Context_.InitParameters params)
        throws AuthException, TractionRuntimeException {
        return Context_.createInstance(req, res, params);
    }

    // Creates a Context_ to be used for testing.
    public static final Context_ createForTesting(final TsiServletRequest req,
                                                  final TsiServletResponse res,
                                                  final User_ asUser) {
        return Context_.createInstanceForTesting(req, res, asUser);
    }

    /**
     * Sends the redirect carried by the exception; the view is then ended with
     * ViewCompleteException instead of returning normally, whether or not the redirect was written.
     */
    private static final void handleAuthException(final TsiServletRequest req,
                                                  final TsiServletResponse res,
                                                  final AuthException e) {
        try {
            e.sendRedirect(req, res);
        }
        catch (IOException ioe) {
            Debug.logWarning(Debug.sdk, ioe, "Unable to send redirect that resulted from an attempt to create a Context_");
        }
        throw new ViewCompleteException();
    }

}
