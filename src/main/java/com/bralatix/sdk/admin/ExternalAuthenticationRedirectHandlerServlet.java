package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.http.TractionHttpService;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * This servlet works as the redirection handler: it is the URL that
 * remote services redirect the user back to after the user has been
 * authenticated remotely in some way. It verifies the redirection
 * through the target login method's authenticator and then
 * completes the login through the {@link LoginHandler}, finally
 * redirecting the user to the original page.
 */
@Beta
public final class ExternalAuthenticationRedirectHandlerServlet
        extends AbstractExternalAuthenticationServiceLoginServlet {
    private static final long serialVersionUID = 7188159457161054345L;
    
    /**
     * The usual path for this servlet, but only the final part after {@code
     * /traction/login/}.
     */
    public static final String SERVLET_SUB_PATH = "handle/";
    
    /**
     * The usual path for this servlet.
     */
    public static final String SERVLET_PATH = "/traction/login/handle/";
    
    /**
     * Generates the application-wide path for the servlet for the given
     * login method.
     * 
     * @param dir {@link UserDirectory}
     * @param method {@link LoginMethod}
     * @return The relative servlet URL part for the login method.
     */
    public static final String getPathForServletUrl(UserDirectory dir, LoginMethod method) {
        return getPathForExternalAuthenticationServletUrl(dir, method, SERVLET_PATH);
    }
    
    /**
     * Falls back to the user's start page when the state parameter resolves to no URL.
     */
    private static final String getRedirectUrl(Context context, String stateRequestParameterName) {
        // Get the original page we want to go to.
        String redirTo = AbstractExternalServiceAuthenticator.getRedirectUrlFromState(context, context.getRequest().getParameter(stateRequestParameterName));
        // If no such was known then go to the user's start page.
        if (redirTo == null)
            redirTo = context.getUrl().getUrlGenerator().rapidSelector(context.getPersonal().getPreferences().getStartPage());
        
        return redirTo;
    }
    
    /**
     * Represents the user's login-completion handling.
     */
    public static interface LoginHandler {
        
        /** Handles a thrown exception. */
        void onUserDirectoryException(TractionRequest request, TractionResponse response, UserDirectoryException ex) throws IOException;
        
        /** Handles a created login. */
        User onLoginCreated(TractionRequest request, TractionResponse response,
                UserDirectory directory, Login<?> login) throws UserDirectoryException, IOException;
        
    }
    
    /**
     * Resolved through the supplier on each use, so every call gets the handler current at that
     * moment.
     */
    private final Supplier<? extends LoginHandler> loginHandler;
    
    /**
     * Constructor.
     */
    public ExternalAuthenticationRedirectHandlerServlet(TractionHttpService httpService, Supplier<? extends UserDirectory> currentUserDirectory, Function<String, ? extends UserDirectory> testingUserDirectories, Supplier<? extends LoginHandler> loginHandler) {
        super(httpService, currentUserDirectory, testingUserDirectories);
        
        this.loginHandler = loginHandler;
    }
    
    @Override protected final void doSupportedRequest(TractionRequest request, TractionResponse response, TargetLoginMethod target) throws IOException {
        // Runs before verification so the authenticator sees an initialized request.
        this.httpService.initializeRequest(request);
        
        VerifiedExternalAuthenticationRedirect verification;
        // Every outcome is mapped here: directory errors go to the handler, message and completion
        // exceptions are rethrown as they are, and other runtime errors are wrapped.
        try {
            verification = target.authenticator.verifyExternalAuthenticationRedirect(request, response, target.requestedMethodName);
            if (verification == null)
                // No login could be created. Our job here is done.
                throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
        } catch(UserDirectoryException ex) {
            this.loginHandler.get().onUserDirectoryException(request, response, ex);
            return;
        } catch (ExternalAuthenticationServiceLogoutRequestException ex) {
            // Apply the requested logouts and... well, our job here is (also) done!
            ExternalAuthenticationServiceLogoutServlet.applyRequestedLogouts(request, response, target);
            // applyRequestedLogouts always throws, so control never reaches this line.
            throw new ViewCompleteException(); // This is never accessible
        } catch(MessageException|ViewCompleteException ex) {
            throw ex;
        } catch(RuntimeException ex) {
            throw new TractionRuntimeException(i18n.core("error_message_unexpected_request_error"), ex);
        }
        
        // Okay. So, we'll have a proper login here.
        Login<?> login = verification.getLogin();
        Debug.logInfo("Successfully created login "+login+" via "+target.authenticator);
        
        // The directory comes from the authenticator that verified the login, not from the current
        // user directory.
        UserDirectory dir = target.authenticator.getUserDirectory();
        // The login was created, but the user directory isn't in use, so
        // just end the request here.
        if (!dir.isForUse())
            throw new ViewCompleteException();
        
        // Complete the login for the user directory that provided the login.
        try {
            // May throw UserDirectoryException, which goes to the same handler as verification
            // failures.
            User user = this.loginHandler.get().onLoginCreated(request, response, dir, login);
            
            // No user could be determined for the login.
            if(user == null){
            	throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));            
            }
            
            // So far so good!
            Debug.logInfo("Successfully logged in as "+user+" via "+target.authenticator);
            
            // Redirect to the original page to end the request.
            try (Context context = this.httpService.createContext(request, response)) {
                response.sendRedirect(getRedirectUrl(context, verification.getMethod().getStateRequestParameterName()));
            }
            // Ends the request after the redirect; the catch below logs it and rethrows it.
            throw new ViewCompleteException();
        } catch(UserDirectoryException ex) {
            this.loginHandler.get().onUserDirectoryException(request, response, ex);
            return;
        } catch(MessageException ex) {
            throw ex;
        } catch(ViewCompleteException ex) {
            // The redirection that ends the request at its successful end should
            // still be passed upwards, obviously.
            Debug.logInfo("Redirected after possibly successful login via "+target.authenticator);
            throw ex;
        }
        catch(RuntimeException ex) {
            // Message exceptions, such as the not-found one thrown above, are
            // rethrown as they are; other runtime errors are wrapped.
            throw new TractionRuntimeException("Unexpected failure.", ex);
        }
    }
}
