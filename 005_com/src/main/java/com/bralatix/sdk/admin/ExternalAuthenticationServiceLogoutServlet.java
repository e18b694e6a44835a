package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.admin.SessionLoginManager;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.TractionHttpService;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A servlet that handles logout requests sent by an external authentication service.
 * The external session IDs named by the request are invalidated and a confirmation page is shown.
 * @see ExternalAuthenticationRedirectHandlerServlet
 */
@Beta
public final class ExternalAuthenticationServiceLogoutServlet extends AbstractExternalAuthenticationServiceHelperServlet{

    /**
     * Fixed value so serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 2181049058038730126L;
    
    /**
     * @param req an HTTP request
     * @param userDirectory a user directory
     * @param method a login method
     * @return a servlet path that is mapped to an instance of this servlet with the given user
     *          directory and login method.
     * @see AbstractExternalAuthenticationServiceHelperServlet
     */
    public static final String getPathForServletUrl(final TractionRequest req, UserDirectory userDirectory, LoginMethod method){
        return  getPathForExternalAuthenticationServletUrl(
                    userDirectory,
                    method,
                    SERVLET_PATH);
    }

    /**
     * Applies a logout request that's been received via one of the redirect handler methods
     * of the servlet and renders an "all logged out" page.
     *
     * @param request a HTTP request
     * @param response a HTTP response
     * @param target the targeted authenticator and login method
     * @throws ConfigurationException if the external session IDs couldn't be
     *          successfully invalidated for any reason.
     * @throws GenericNotFoundMessageException if the logout request couldn't be verified.
     * @throws TractionRuntimeException if some unexpected exception was encountered during
     *          the verification checks.
     * @throws ViewCompleteException once the confirmation page has been sent.
     */
    public static final void applyRequestedLogouts(final TractionRequest request, final TractionResponse response, final TargetLoginMethod target)
    {
        // For testing directories no sessions are invalidated, but the confirmation page is still
        // sent.
        if(!target.authenticator.getUserDirectory().isForTesting()){

            //Invalidate the external sessions of this Authenticator
            final Set<String> sessionIds;
            try{
                sessionIds = target.authenticator.verifyExternalLogoutRequest(request, target.requestedMethodName);
            }catch(TractionRuntimeException e){
                // Runtime exceptions from this framework pass through unchanged; any others are
                // wrapped below with a localized message.
                throw e;
            }catch(RuntimeException e){
                throw new TractionRuntimeException(i18n.core("error_message_unexpected_request_error"), e);
            }
            // A null set means the logout request could not be verified, which is reported as not
            // found.
            if(sessionIds == null)
                throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));

            try{
                // Any failure while invalidating is logged with the number of IDs and then
                // reported to the user as a configuration error with a fixed message.
                SessionLoginManager.tryToInvalidateExternalSessionIds(sessionIds);
            }catch(Exception e){
                //Log the failure before reporting it to the user
                Debug.logError(e, "Failed to invalidate " + sessionIds.size() + " external session IDs");
                throw new ConfigurationException("Logout request couldn't be processed due to an unexpected error.");
            }

        }
        
        //And finally display an established message letting the user know that the logout has been fulfilled
        sendStandardInfoPage(request, response, "Logout Complete", "The logout request has been processed.");
        // Always thrown, so callers never continue past this method normally.
        throw new ViewCompleteException();
    }

    /**
     * The servlet path that's used by this servlet.
     */
    public static final String SERVLET_PATH = "/traction/logout/handle/";
    
    /**
     * Creates an external authentication logout handler servlet.
     *
     * @param httpService an HTTP service, configured with the application properties as needed
     * @param currentUserDirectory the current user directory to do lookups with
     * @param testingUserDirectories looks up user directories used for testing by their ID
     */
    public ExternalAuthenticationServiceLogoutServlet(
            TractionHttpService httpService,
            Supplier<? extends UserDirectory> currentUserDirectory,
            Function<String,? extends UserDirectory> testingUserDirectories){
        
        super(httpService, currentUserDirectory, testingUserDirectories);
    }

    @Override
    protected final void doSupportedRequest(TractionRequest request, TractionResponse response, TargetLoginMethod target) throws IOException
    {
        // Prepares the request before the logout is verified, as the login redirect handler does.
        httpService.initializeRequest(request);
        applyRequestedLogouts(request, response, target);
    }

}
