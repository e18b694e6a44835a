package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionHttpService;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A servlet that handles the redirect coming back from an external authentication service.
 * It verifies the redirect, passes the resulting login to a {@link LoginHandler} and finally
 * redirects the user to the page stored in the request state, or to the start page.
 */
@Beta
public final class ExternalAuthenticationRedirectHandlerServlet extends AbstractExternalAuthenticationServiceLoginServlet{
    
    /**
     * Fixed value so serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 7188159457161054345L;
    
    public static final String SERVLET_SUB_PATH = "handle/";

    /**
     * @param userDirectory a user directory
     * @param method a login method
     * @return a servlet path that is mapped to an instance of this servlet with the given user
     *          directory and login method.
     * @see #getPathForExternalAuthenticationServletUrl(UserDirectory, LoginMethod, String)
     */
    public static final String getPathForServletUrl(UserDirectory userDirectory, LoginMethod method){
        // SERVLET_PATH is a compile-time constant, so its declaration further down in the class
        // does not matter here.
        return  getPathForExternalAuthenticationServletUrl(
                    userDirectory,
                    method,
                    SERVLET_PATH);
    }
    
    public static final String SERVLET_PATH = "/traction/login/handle/";
    
    /**
     * An externalized handler for processing authentication services.
     *
     */
    public static interface LoginHandler {
        
        /**
         * Called when a user login is created successfully.
         * @param httpServletRequest a {@link TractionRequest}
         * @param httpServletResponse a {@link TractionResponse}
         * @param userDirectory the user directory the login was created with
         * @param login a user login
         * @return the effective user for the given login, or null if no user could be logged in
         * @throws UserDirectoryException if there was some issue when using the user directory
         * @throws IOException whenever writing to the response fails
         */
        public User onLoginCreated(
                TractionRequest httpServletRequest,
                TractionResponse httpServletResponse,
                UserDirectory userDirectory,
                Login<?> login)
        throws UserDirectoryException, IOException;

        /**
         * Called when there is an issue using the designated user directory.
         *
         * @param httpServletRequest a {@link TractionRequest}
         * @param httpServletResponse a {@link TractionResponse} to report the problem through
         * @param e the user directory exception that was thrown
         * @throws IOException whenever writing to the response fails
         */
        public void onUserDirectoryException(
                TractionRequest httpServletRequest,
                TractionResponse httpServletResponse,
                UserDirectoryException e)
        throws IOException;
    }

    /**
     * Resolved through the supplier on each use rather than once at construction, so every call
     * sees the handler current at that time.
     */
    private final Supplier<? extends LoginHandler> loginHandler;
    
    /**
     * Creates a login redirect handler servlet.
     * 
     * @param httpService a HTTP service, configured with the application properties
     * @param currentUserDirectory a supplier of the current user directory to do lookups with
     * @param testingUserDirectories looks up user directories used for testing by their ID
     * @param loginHandler specific login-related logic to apply for a given request
     */
    public ExternalAuthenticationRedirectHandlerServlet(
            TractionHttpService httpService,
            Supplier<? extends UserDirectory> currentUserDirectory,
            Function<String, ? extends UserDirectory> testingUserDirectories,
            Supplier<? extends LoginHandler> loginHandler){
        
        super(httpService, currentUserDirectory, testingUserDirectories);
        this.loginHandler = loginHandler;
    }
    
    /**
     * {@inheritDoc}
     * Handles all external authentication by calling {@link TractionHttpService#initializeRequest(TractionRequest)}
     * and the various authentication/login events and steps.
     */
    @Override
    protected final void doSupportedRequest(
            final TractionRequest request, final TractionResponse response, final TargetLoginMethod target)
    throws IOException{
        
        // Runs before verification so the authenticator sees a request already prepared by the
        // HTTP service.
        httpService.initializeRequest(request);

        final VerifiedExternalAuthenticationRedirect verification;
        try{
            // Only a non-null result counts as a verified login; a null result is turned into a
            // not-found response below.
            verification = target.authenticator.verifyExternalAuthenticationRedirect(request, response, target.requestedMethodName);
            if (verification == null)
                // No exception thrown, but nothing was returned. Treat this as a verification failure.
                throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
        }catch(final UserDirectoryException e){
            // Once the handler has reported the directory problem, the request ends here without a
            // redirect.
            loginHandler.get().onUserDirectoryException(request, response, e);
            return;
        }catch(final ExternalAuthenticationServiceLogoutRequestException e){
            // The request is a logout request; do the logout and complete the page.
            ExternalAuthenticationServiceLogoutServlet.applyRequestedLogouts(request, response, target);
            // After the logout page is written, signals that the view is done;
            // applyRequestedLogouts also ends by throwing this.
            throw new ViewCompleteException();
        }catch(MessageException | ViewCompleteException e){
            // Rethrown as they are so that the RuntimeException branch below does not wrap them.
            throw e;
        }catch(final RuntimeException e){
            // Any other runtime failure during verification is wrapped with a localized message
            // and keeps the original as its cause.
            throw new TractionRuntimeException(i18n.core("error_message_unexpected_request_error"), e);
        }
        // If we reach this statement, then we've gotten a login back.
        
        final Login<?> login = verification.getLogin();
        // The login is logged before the testing check, so test directories still leave a trace.
        Debug.logInfo("Successfully created login " + login + " via " + target.authenticator);

        final UserDirectory userDirectory = target.authenticator.getUserDirectory();
        // Logins through a testing directory stop after verification and are never handed to the
        // login handler.
        if (userDirectory.isForTesting())
            throw new ViewCompleteException(); // Testing complete.

        try{
            // A null user means no one could be logged in, and that is reported the same way as a
            // failed verification.
            final User user = loginHandler.get().onLoginCreated(request, response, userDirectory, login);
            if (user == null)
                // No exception thrown, but nothing was returned. Treat this as a verification failure.
                throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
            
            Debug.logInfo("Successfully logged in as " + user + " via " + target.authenticator);
            // The context is created only after login, so the start-page fallback in
            // getRedirectUrl uses the preferences of the user who just logged in.
            try (final Context context = httpService.createContext(request, response)){
                response.sendRedirect(getRedirectUrl(context, verification.getMethod().getStateRequestParameterName()));
            }
            // Ends the request after the redirect; the catch below logs it and rethrows it.
            throw new ViewCompleteException();
        }catch(final UserDirectoryException e){
            loginHandler.get().onUserDirectoryException(request, response, e);
            // The directory exception is handled the same way as during verification: report it
            // and return.
            return;
        }catch(final ViewCompleteException e){
            // Successful redirect.
            Debug.logInfo("Redirected after possibly successful login via " + target.authenticator);
            throw e;
        }catch(final MessageException e){
            throw e;
        }catch(final RuntimeException e){
            // Other runtime failures after verification are wrapped, but here the message is not
            // localized.
            throw new TractionRuntimeException("Unexpected failure.", e);
        }
    }

    /**
     * Picks the target from the state parameter named by the login method, falling back to the
     * user's start page when the state holds no URL.
     */
    private static final String getRedirectUrl(
            final Context context,
            final String stateRequestParameterName){

        final String value = context.getRequest().getParameter(stateRequestParameterName);
        // A null result means the state gave no usable redirect URL, for example when the
        // parameter is missing.
        final String str = AbstractExternalServiceAuthenticator.getRedirectUrlFromState(value);
        
        if (str == null)
            // Go to the start page.
            return context.getUrl().getUrlGenerator().rapidSelector(context.getPersonal().getPreferences().getStartPage());

        return str;
    }
    
}
