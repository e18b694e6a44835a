package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for Authenticators that require outside assistance, such as external authentication services.
 * In these cases, Traction is only one participant in a more complicated authentication sequence.
 * This authenticator handles the traction-specific parts of such a sequence.
 *
 */
public abstract class AbstractExternalServiceAuthenticator extends AbstractAuthenticator {
    public static final String STATE_FIELD_DELIMITER = ":";
    public static final char STATE_FIELD_DELIMITER_CHAR = ':';

    /**
     * Builds the state parameter value used to correlate an authentication request with the current browser: the
     * browser ID, optionally followed by the encoded delimiter and the encoded return to url.
     */
    public static final String getState(Context context, boolean includeReturnTo) {
        // A blank browser ID is returned as is; the state then carries no correlation value for
        // checkStateQ to match.
        final String browserId = context.getBrowserIdValue();
        if (!includeReturnTo) {
            // Without a return to url the state is just the browser ID, so getRedirectUrlFromState
            // will later yield null for it.
            return browserId;
        }

        final String returnTo = getReturnToUrlOnLogin(context.getRequest());
        if (StringUtils.isBlank(returnTo)) {
            return browserId;
        }

        final StringBuilder state = new StringBuilder(browserId);
        // Both the delimiter and the return to value are url-encoded.
        state.append(UrlUtil.urlEncodeUTF8(STATE_FIELD_DELIMITER));
        // The return to url is encoded so any colon inside it cannot be taken as the field
        // delimiter when the state is parsed.
        UrlUtil.printUrlEncoding(state, returnTo);
        return state.toString();
    }

    /**
     * Gets the page the user wishes to visit once they finish logging in, taken from the "returnto" or, failing
     * that, the "login_goto" request parameter.
     *
     * @param req
     * @return the page the user wishes to visit after logging in, or null if it is not a valid return to url
     */
    public static final String getReturnToUrlOnLogin(TractionRequest req) {
        String returnTo = req.getParameter("returnto");

        // "returnto" wins when present; "login_goto" is consulted only when "returnto" is blank.
        if (StringUtils.isBlank(returnTo)) {
            returnTo = req.getParameter("login_goto");
        }
        // Either parameter is kept only if the view layer accepts it as a return to url; otherwise
        // the caller sees null.
        if (req.getViewGenUtil().isValidReturnToUrl(returnTo)) {
            return returnTo;
        }
        else {
            return null;
        }
    }

    /**
     * @param state state parameter with correlation id and possibly return to target
     * @return the portion of the state value that uniquely identifies the client browser and its session
     */
    public static final String getBrowserIdFromState(String state) {
        if (StringUtils.isBlank(state)) {
            return null;
        }

        // Splitting on the first colon works because everything after the browser ID was
        // url-encoded when the state was built.
        final int delimPos = state.indexOf(STATE_FIELD_DELIMITER_CHAR);
        if (delimPos == -1) {
            // A state with no delimiter is taken to be the bare browser ID, as produced when no
            // return to url was included.
            return state;
        }

        return state.substring(0, delimPos);
    }

    /**
     * @param context
     * @param state state parameter with correlation id and possibly return to target
     * @return the url-decoded return to url or null if there is none or the state value cannot be read
     */
    public static final String getRedirectUrlFromState(Context context, String state) {
        if (StringUtils.isBlank(state)) {
            return null;
        }

        // Url encoding the return to url guards against this returned value containing a colon
        final int delimPos = state.indexOf(STATE_FIELD_DELIMITER_CHAR);
        if (delimPos == -1) {
            // No delimiter means the state was built without a return to url.
            return null;
        }

        // The return to url is decoded before validation, so the check applies to the same value
        // that will be used for the redirect.
        final String url = UrlUtil.getUrlDecoded(state.substring(delimPos + 1));
        // An invalid url here yields null, so the redirect target can only be a url the view layer
        // accepts.
        if (context.getViewGenUtil().isValidReturnToUrl(url)) {
            return url;
        }
        else {
            return null;
        }
    }

    /**
     * Outcome of resolving a method name to a LoginMethod and validating the request against it.
     *
     */
    protected static enum LoginMethodValidationResultType {
        /** The method name resolves to a login method, and it is valid for this request. */
        SUPPORTED,

        /** The method name resolves to a login method, and the request is a logout request. */
        LOGOUT,

        /**
         * The method name resolves to a login method, but the request failed the referrer or state checks.
         */
        INVALID,

        /** The method name does not resolve to a supported login method. */
        UNSUPPORTED;
    }

    /**
     * Pairs the outcome with the resolved method; method is null only for UNSUPPORTED, as built by
     * getValidatedLoginMethodDefault.
     */
    protected static final class LoginMethodValidationResult {
        private final LoginMethodValidationResultType type;
        private final LoginMethod method;

        public LoginMethodValidationResult(LoginMethodValidationResultType type) {
            this(type, null);
        }

        public LoginMethodValidationResult(LoginMethodValidationResultType type, LoginMethod method) {
            // A null type would break the switch in verifyExternalAuthenticationRedirect, so it is
            // rejected here.
            Objects.requireNonNull(type, "type");
            this.type = type;
            this.method = method;
        }

        @Override
        public final String toString() {
            return "Result:{" + type + "," + method + "}";
        }

        @Override
        public final boolean equals(Object other) {
            // Value equality on type and method lets results be compared directly, for example in
            // tests of getValidatedLoginMethod overrides.
            if (other instanceof LoginMethodValidationResult otherResult) {
                return Objects.equals(type, otherResult.type) && Objects.equals(method, otherResult.method);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(type, method);
        }

        public final LoginMethodValidationResultType getType() {
            return type;
        }

        public final LoginMethod getMethod() {
            return method;
        }
    }

    /**
     * Login method name for the OpenID Connect authentication protocol.
     */
    public static final String AUTHENTICATION_METHOD_OPENID_CONNECT = "oidc";
    /**
     * Login method name for the SAML authentication protocol.
     */
    public static final String AUTHENTICATION_METHOD_SAML = "saml";

    /**
     * Constructor for concrete implementations.
     * 
     * @param directory
     * @param name
     */
    public AbstractExternalServiceAuthenticator(UserDirectory directory, String name) {
        super(directory, name);
    }

    /**
     * Resolves the specified LoginMethod if possible and gives the LoginMethod a chance to modify the
     * TractionResponse in preparation for sending a redirect request to an external authentication service.
     * 
     * @param context
     * @param methodName the name of the login method to verify.
     * @return {@inheritDoc} If the specified method name does not resolve to a LoginMethod, then null is
     *         returned.
     * @see Authenticator#onBeforeSendExternalAuthenticationRedirect(Context, String)
     */
    @Override
    public final LoginMethod onBeforeSendExternalAuthenticationRedirect(Context context, String methodName) {
        // An unknown method name is not an error here; null tells the caller this authenticator
        // does not handle it.
        final LoginMethod method = getLoginMethod(methodName);
        if (method == null) {
            return null;
        }
        // The method prepares the response (nonce cookie and browser ID) before the redirect
        // leaves, so the returning request can be checked against them.
        method.modifyResponseForSendExternalAuthenticationRedirect(context);
        return method;
    }

    /**
     * Resolves the specified LoginMethod if possible and asks the LoginMethod to verify the redirect before getting the
     * Login credentials from the request.
     * 
     * @param request
     * @param response
     * @param requestedMethodName the name of the login method to verify.
     * @return {@inheritDoc} If the specified method name does not resolve to a LoginMethod, then null is
     *         returned.
     * @see Authenticator#verifyExternalAuthenticationRedirect(TractionRequest, TractionResponse, String)
     */
    @Override
    public final VerifiedExternalAuthenticationRedirect verifyExternalAuthenticationRedirect(TractionRequest request,
            TractionResponse response, String requestedMethodName)
            throws IOException, UserDirectoryException, ExternalAuthenticationServiceLogoutRequestException {
        // Subclasses may override getValidatedLoginMethod, so the outcome drives the switch rather
        // than a direct lookup.
        final LoginMethodValidationResult result = getValidatedLoginMethod(request, requestedMethodName);
        switch (result.getType()) {
        case SUPPORTED:
            final LoginMethod method = result.getMethod();
            final Login<?> login = method.verifyExternalAuthenticationRedirect(request);
            return new VerifiedExternalAuthenticationRedirect(method, login);
        case LOGOUT:
            // A logout arriving on the redirect endpoint is signalled by exception so the caller
            // can run its logout handling instead of a login.
            throw new ExternalAuthenticationServiceLogoutRequestException();
        case INVALID:
            // A known method whose referrer or state check failed is rejected as a bad request
            // rather than ignored.
            throw new MessageException(i18n.core("HTTP_BAD_REQUEST"));
        default:
            // UNSUPPORTED: returning null lets another authenticator handle the method name.
            return null;
        }
    }

    @Override
    public final Set<String> verifyExternalLogoutRequest(TractionRequest request, String requestedMethodName) {
        // Logout requests bypass the referrer and state checks and are left entirely to the login
        // method.
        final LoginMethod method = getLoginMethod(requestedMethodName);
        if (method == null) {
            return null;
        }
        return method.verifyExternalLogoutRequest(request);
    }

    /**
     * Method to get the login method corresponding to the specified name.
     * 
     * @param methodName
     * @return The LoginMethod corresponding to the specified method name, or null if there is not one.
     */
    protected abstract LoginMethod getLoginMethod(String methodName);

    /**
     * This implementation calls {@link #getValidatedLoginMethodDefault(TractionRequest, String)}.
     * 
     * @param request
     * @param methodName the name of the LoginMethod to resolve
     * @return {@link #getValidatedLoginMethodDefault(TractionRequest, String)}
     */
    protected LoginMethodValidationResult getValidatedLoginMethod(TractionRequest request, String methodName) {
        return getValidatedLoginMethodDefault(request, methodName);
    }

    /**
     * If the specified method name resolves to a LoginMethod, then this method validates the request in order to
     * decide whether it is a logout, a valid login, or invalid.
     * 
     * @param request
     * @param methodName the name of the LoginMethod to resolve
     * @return a validation result indicating what should happen next
     */
    protected final LoginMethodValidationResult getValidatedLoginMethodDefault(TractionRequest request,
            String methodName) {
        final LoginMethod method = getLoginMethod(methodName);
        if (method == null) {
            return new LoginMethodValidationResult(LoginMethodValidationResultType.UNSUPPORTED);
        }

        // The referrer must match first; then a logout is recognized, and a login additionally requires the state
        // parameter to match the browser ID cookie.
        if (checkRedirectReferrerMatchesExpectedQ(request, method)) {
            if (method.isLogoutRequest(request)) {
                return new LoginMethodValidationResult(LoginMethodValidationResultType.LOGOUT, method);
            }
            else if (checkStateQ(request, method)) {
                return new LoginMethodValidationResult(LoginMethodValidationResultType.SUPPORTED, method);
            }
        }
        // Also reached when the referrer matches but neither logout nor the state check succeeds.
        return new LoginMethodValidationResult(LoginMethodValidationResultType.INVALID, method);
    }

    /**
     * Check that if the allowed referrer base URIs are specified, that the Referer header is valid and derived from one
     * of the allowed referrer base URIs.
     * 
     * @param request
     * @param method the LoginMethod expected to be the source of the request
     * @return true if all is OK
     */
    private final boolean checkRedirectReferrerMatchesExpectedQ(TractionRequest request, LoginMethod method) {
        final Set<URI> allowedReferrers = method.getAllowedReferrerBaseURIs();
        // A null set disables the referrer check; an empty set instead rejects every request,
        // since no root can match.
        if (allowedReferrers == null) {
            return true;
        }

        final String referrerUrlSpec = request.getHeader("Referer");
        if (StringUtils.isBlank(referrerUrlSpec)) {
            Debug.logWarning("Referer URL missing.");
            return false;
        }

        URI referrerUri;
        try {
            // URI.create throws IllegalArgumentException on a malformed header, treated the same
            // as a mismatch.
            referrerUri = URI.create(referrerUrlSpec);
        }
        catch (IllegalArgumentException e) {
            Debug.logWarning(Debug.auth, e,
                    "Failed to create a valid URL from the Referer for this request, " + referrerUrlSpec);
            return false;
        }

        for (URI allowedReferrer: allowedReferrers) {
            // The first allowed root that matches accepts the request; the order of the set does
            // not change the outcome.
            if (UrlUtil.haveSameRoots(referrerUri, allowedReferrer)) {
                Debug.auth.println("Referrer URL matches allowed root for ", allowedReferrer);
                return true;
            }
        }

        Debug.logWarning("Referer URL " + referrerUri + " for did not match any allowed refererres for " + this + "("
                + StringUtil.join(allowedReferrers, ", ") + ").");
        return false;
    }

    /**
     * Verify that the request parameter named by the state parameter name declared by the LoginMethod we're
     * considering carries the browser ID value found in the browser ID cookie.
     * 
     * @param request
     * @param method
     * @return true if the state parameter of the request matches the browser id cookie value.
     */
    private final boolean checkStateQ(TractionRequest request, LoginMethod method) {
        final Cookie browserIdCookie = request.getBrowserIdCookie();
        // Without the cookie there is nothing to correlate the state against, so the login is
        // refused.
        if (browserIdCookie == null) {
            Debug.logWarning("Missing required non-empty browser ID cookie.");
            return false;
        }

        final String stateParameterName = method.getStateRequestParameterName();
        // Each login method names its own state parameter, since protocols differ in what they
        // echo back.
        final String state = request.getParameter(stateParameterName);
        if (StringUtils.isBlank(state)) {
            Debug.logWarning("Missing required request parameter '" + stateParameterName
                    + "' to match the browser ID in the " + browserIdCookie.getName() + " cookie.");
            return false;
        }

        final String browserIdFromState = getBrowserIdFromState(state);
        // Only the browser ID part is compared; any return to url after the delimiter is ignored
        // here.
        if (Objects.equals(browserIdCookie.getValue(), browserIdFromState)) {
            return true;
        }

        Debug.logWarning(
                "Required cookie and state parameter " + stateParameterName + " don't match for " + this + ".");
        return false;
    }

    /**
     * Subclasses may vary the duration per request; this default ignores the request.
     */
    protected long getLoginCookieDuration(TractionRequest req) {
        return ServerConfiguration.getInstance().getServer().getLoginRules().defaultCookieDuration();
    }
}
