package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.TractionHttpService;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * This is the servlet that handles external logout requests. The request
 * is verified by the target login method's authenticator, and the
 * external session IDs it names are then invalidated.
 */
@Beta
public final class ExternalAuthenticationServiceLogoutServlet
        extends AbstractExternalAuthenticationServiceHelperServlet {
    private static final long serialVersionUID = 2181049058038730126L;
    
    /**
     * The usual path for this servlet.
     */
    public static final String SERVLET_PATH = "/traction/logout/handle/";
    
    /**
     * Generates the application-wide path for the servlet for the given
     * login method. The request is not used.
     * 
     * @param request {@link TractionRequest}
     * @param dir {@link UserDirectory}
     * @param method {@link LoginMethod}
     */
    public static final String getPathForServletUrl(TractionRequest request, UserDirectory dir, LoginMethod method) {
        return getPathForExternalAuthenticationServletUrl(dir, method, SERVLET_PATH);
    }
    
    /**
     * Verifies the logout request and invalidates the external sessions it
     * names, then sends an info page and ends the request.
     */
    public static final void applyRequestedLogouts(TractionRequest request, TractionResponse response, TargetLoginMethod target) {
        // Only verify and apply the logout if the user directory is in use.
        if (target.authenticator.getUserDirectory().isForUse()) {
            Set<String> sessionIds;
            
            try {
                // Null means the request could not be verified, which results in not found.
                sessionIds = target.authenticator.verifyExternalLogoutRequest(request, target.requestedMethodName);
            } catch(TractionRuntimeException ex) {
                // Rethrown unchanged so only foreign runtime errors are wrapped.
                throw ex;
            } catch(RuntimeException ex) {
                throw new TractionRuntimeException(i18n.core("error_message_unexpected_request_error"), ex);
            }
            
            if (sessionIds == null)
                throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
            
            try {
                ServerConfiguration.getInstance().getServer().tryToInvalidateExternalSessionIds(sessionIds);
            } catch (Exception e) {
                Debug.logError(e, "Failed to invalidate external session IDs "+StringUtil.join(sessionIds, ", "));
                throw new ConfigurationException("Logout request couldn't be processed due to an unexpected error.");
            }
        }
        
        sendStandardInfoPage(request, response, "Logout Complete", "The logout request has been processed.");
        // Always thrown, so callers, including the redirect handler, never continue past this
        // call.
        throw new ViewCompleteException();
    }
    
    /** Constructor. */
    public ExternalAuthenticationServiceLogoutServlet(TractionHttpService httpService, Supplier<? extends UserDirectory> currentUserDirectory, Function<String, ? extends UserDirectory> testingUserDirectories) {
        super(httpService, currentUserDirectory, testingUserDirectories);
    }
    
    @Override protected final void doSupportedRequest(TractionRequest request, TractionResponse response, TargetLoginMethod target) throws IOException {
        // Initialized before the logout is applied, as in the redirect handler.
        this.httpService.initializeRequest(request);
        
        applyRequestedLogouts(request, response, target);
    }
}
