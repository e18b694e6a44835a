package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;

import java.io.IOException;
import java.util.Set;

/**
 * The Authenticator component is responsible for transforming a {@link Login} produced by a
 * {@link LoginManager} into an <a href="AuthorizedUser.html">AuthorizedUser</a> with role and
 * security information. This is an extension point, so new Authenticator classes can be provided
 * to support new ways to authenticate users.
 */
public interface Authenticator extends UserDirectoryComponent {
    /***
     * @see com.bralatix.sdk.admin.UserDirectoryComponent#getName()
     */
    @Override default String getName() {
        return "authenticator";
    }

    /***
     * Whether we allow the specific ownerId to be logged in
     * @return - true if this authenticator should allow the specific ownerId to be logged in
     */
    boolean getAllowOwnerLogin();

    /***
     * Whether we allow the specific visitorId to be logged in
     * @return - true if this authenticator should allow the specific visitor to authenticate
     */
    boolean getAllowVisitorLogin();

    /**
     * Verifies that the given login corresponds to a real user.
     * <p>
     * On failure a suitable exception is thrown. In particular, a {@link LoginFailedException} is thrown if it is
     * determined that the login credentials supplied are incorrect.
     * <p>
     * If an exception other than a LoginFailedException is thrown, then the login may or may not be correct, and
     * the authentication system suffered some sort of failure.
     *
     * @param request The TractionRequest with which this login was filled out.
     * @param response The TractionResponse to which this login was replied.
     * @param login The authentication credentials to verify
     * @throws UserDirectoryException
     */
    void verifyLogin(TractionRequest request, TractionResponse response, Login<?> login) throws UserDirectoryException;

    /**
     * Get the LoginMethod objects that are available for initiating a login request that will complete via this
     * authenticator.
     * <p>
     * This implementation returns an empty list.
     *
     * @param context
     *
     * @return the published login methods
     */
    default Iterable<? extends LoginMethod.PublishedDetails> getPublishedLoginMethods(Context context) {
        // An empty list means this authenticator offers no login methods to start a login from.
        return ImmutableList.of();
    }

    /**
     * Gives a LoginMethod a chance to modify the TractionResponse to prepare to send the user to an external
     * authentication service.
     * 
     * @param context
     * @param methodName
     * @return the corresponding LoginMethod that is about to redirect the request to a pre-authentication URL
     * @see #getPublishedLoginMethods(Context)
     */
    default LoginMethod onBeforeSendExternalAuthenticationRedirect(Context context, String methodName) {
        // Null means the method name is not handled by this authenticator.
        return null;
    }

    /***
     * Verify an external authentication redirect from a client coming from an external authentication service and get
     * the {@link Login} data from the request.
     * 
     * @param request The TractionRequest with which this login was filled out.
     * @param response The TractionResponse to which this login was replied.
     * @param requestedMethodName
     * @return A Login from the given request or null if this is not a valid external authentication redirect
     * @throws IOException 
     * @throws UserDirectoryException
     * @throws ExternalAuthenticationServiceLogoutRequestException if the request appears to be a logout request
     */
    default VerifiedExternalAuthenticationRedirect verifyExternalAuthenticationRedirect(TractionRequest request,
            TractionResponse response, String requestedMethodName)
            throws IOException, UserDirectoryException, ExternalAuthenticationServiceLogoutRequestException {
        return null;
    }

    /***
     * Verify an external logout request for the login method with the given name.
     * 
     * @param request
     * @param requestedMethodName
     * @return a set of now-invalid cookie values, or null
     */
    default Set<String> verifyExternalLogoutRequest(TractionRequest request, String requestedMethodName) {
        return null;
    }

    /**
     * Downcasting accessor.
     * 
     * @param <A> the authenticator type
     * @param type
     * @return this, cast to an instance of {@code A}, or null.
     */
    @SuppressWarnings("unchecked")
    default <A extends Authenticator> A getAuthenticator(Class<A> type) {
        // Checks the runtime class, so a subclass instance also satisfies a supertype; otherwise
        // null rather than a ClassCastException.
        if (type.isAssignableFrom(getClass())) {
            return type.cast(this);
        } else {
            return null;
        }
    }
}
