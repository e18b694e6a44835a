package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base class from which user directories that support external logins should derive their
 * Authenticator.
 */
public abstract class AbstractExternalServiceAuthenticator extends AbstractAuthenticator {
        /**
         * Value for the "{@code authentication_method}" configuration property value to use to specify that this Authenticator type
         * (also known as "Login Type") should or does support external logins
         * managed by this Authenticator.
         */
        public static final String AUTHENTICATION_METHOD_OPENID_CONNECT = "oidc";

        /**
         * Value for the "{@code authentication_method}" configuration property value to use to specify that this Authenticator type
         * (also known as "Login Type") should or does support external logins
         * managed by this Authenticator.
         */
        public static final String AUTHENTICATION_METHOD_SAML = "saml";

        /**
         * Validity of a received external authentication service request.
         */
        protected static enum LoginMethodValidationResultType {
                /**
                 * Supported login method.
                 */
                SUPPORTED,

                /**
                 * The configured external authentication service request is valid but is a logout request.
                 */
                LOGOUT,

                /**
                 * Experienced an invalid request (e.g. missing a valid nonce).
                 */
                INVALID,

                /**
                 * Missing or unsupported login method.
                 */
                UNSUPPORTED
        }

        /**
         * Result of getting the login method for a given request.
         */
        protected static final class LoginMethodValidationResult {
                /**
                 * Validity of a received external authentication service request.
                 */
                private final LoginMethodValidationResultType type;

                /**
                 * External authentication token request for {@link #type}
                 * {@link LoginMethodValidationResultType#SUPPORTED}. May be {@code null}
                 * for all other {@code type}s.
                 */
                private final LoginMethod method;

                /**
                 * Results without a method are used for UNSUPPORTED and similar outcomes.
                 */
                public LoginMethodValidationResult(LoginMethodValidationResultType type) {
                        this(type, null);
                }

                public LoginMethodValidationResult(LoginMethodValidationResultType type, LoginMethod method) {
                        // The type is required, but the method may be null.
                        Objects.requireNonNull(type, "type");

                        this.type = type;
                        this.method = method;
                }

                @Override
                public final String toString() {
                        return "Result:{" + this.type + "," + this.method + "}";
                }
                
                @Override
                public final boolean equals(Object other) {
                        if (other instanceof LoginMethodValidationResult) {
                                LoginMethodValidationResult otherResult = (LoginMethodValidationResult)other;
                                if (Objects.equals(this.type, otherResult.type) &&
                                    Objects.equals(this.method, otherResult.method)) {
                                        return true;
                                }
                        }
                        return false;
                }
                
                @Override
                public final int hashCode() {
                        return Objects.hash(this.type, this.method);
                }

                public final LoginMethodValidationResultType getType() {
                        return this.type;
                }

                /**
                 * Method to use for a validated incoming request.
                 *
                 * @return A non-null return value if {@link #type} is
                 * {@link LoginMethodValidationResultType#SUPPORTED}.
                 */
                public final LoginMethod getMethod() {
                        return this.method;
                }
        }

        /**
         * Gets the URL to redirect to after a successful login.
         *
         * @param req
         *           Request to get the URL for.
         *
         * @return the redirect URL, or {@code null} if there
         *         is no valid redirect URL associated with the {@code req}.
         */
        public static final String getReturnToUrlOnLogin(TractionRequest req) {
                // "returnto" takes priority; "login_goto" is used only when "returnto" is blank.
                String returnTo = req.getParameter("returnto");
                if (StringUtils.isBlank(returnTo)) {
                        returnTo = req.getParameter("login_goto");
                }

                // An unvalidated value is never returned, so an invalid "returnto" yields null
                // rather than a fallback to "login_goto".
                if (req.getViewGenUtil().isValidReturnToUrl(returnTo)) {
                        return returnTo;
                } else {
                        return null;
                }
        }

        /**
         * Gets the "{@code state}" value for external logins that use either SAML or
         * OpenID Connect.
         * 
         * @param context
         *           The current Context.
         * @param includeReturnTo
         *           If {@code false} then no "return to" URL will be used to store
         *           in the state cookie.
         * @return the {@code state} value for the {@code context}'s request.
         */
        public static final String getState(Context context, boolean includeReturnTo) {
                // The state is the browser ID alone, or "browserId" followed by an encoded colon
                // and then the encoded return URL; checkStateQ later compares the part before the
                // first colon with the cookie.
                String browserId = context.getBrowserIdValue();
                if (! includeReturnTo) {
                        return browserId;
                }

                String returnTo = getReturnToUrlOnLogin(context.getRequest());
                if (StringUtils.isBlank(returnTo)) {
                        return browserId;
                }

                StringBuilder state = new StringBuilder(browserId);
                // The separator is URL-encoded here, so the state only contains a raw colon if the
                // receiving side decodes it before getBrowserIdFromState splits on it.
                state.append(UrlUtil.urlEncodeUTF8(":"));
                UrlUtil.printUrlEncoding(state, returnTo);

                return state.toString();
        }

        /**
         * Gets the Traction server browser ID cookie value from the {@code state}
         * query parameter value stored in the external service request.
         *
         * @param state
         *           The {@code state} value stored in the external service request.
         * @return the browser ID cookie value.
         */
        public static final String getBrowserIdFromState(String state) {
                if (StringUtils.isBlank(state)) {
                        return null;
                }

                // Splits on the first colon only; a return URL that contains colons stays in the
                // remainder.
                int colon = state.indexOf(':');
                if (colon == -1) {
                        return state;
                }

                return state.substring(0, colon);
        }

        /**
         * Gets the redirect URL from the {@code state}
         * query parameter value stored in the external service request.
         *
         * @param context
         *           The current Context.
         * @param state
         *           The {@code state} query parameter value stored in the
         *           external service request.
         * @return the redirect URL, which may be {@code null}; if non-{@code null},
         * this indicates a URL to perform a redirect to after the user has been
         * logged in through the external service.
         */
        public static final String getRedirectUrlFromState(Context context, String state) {
                if (StringUtils.isBlank(state)) {
                        return null;
                }

                int colon = state.indexOf(':');
                if (colon == -1) {
                        return null;
                }

                // The redirect target is revalidated after decoding, because the state comes back
                // from outside and may have been altered.
                String url = UrlUtil.getUrlDecoded(state.substring(colon + 1));
                if (context.getViewGenUtil().isValidReturnToUrl(url)) {
                        return url;
                } else {
                        return null;
                }
        }

        @Override
        public final LoginMethod onBeforeSendExternalAuthenticationRedirect(Context context, String methodName) {
                LoginMethod method = getLoginMethod(methodName);
                if (method == null) {
                        return null;
                }
                method.modifyResponseForSendExternalAuthenticationRedirect(context);

                return method;
        }

        @Override
        public final VerifiedExternalAuthenticationRedirect verifyExternalAuthenticationRedirect(TractionRequest request, TractionResponse response, String requestedMethodName)
                        throws IOException, UserDirectoryException, ExternalAuthenticationServiceLogoutRequestException {
                LoginMethodValidationResult result = getValidatedLoginMethod(request, requestedMethodName);
                // UNSUPPORTED falls to default and returns null instead of throwing, so callers
                // must handle a null result.
                switch (result.getType()) {
                case SUPPORTED:
                        LoginMethod method = result.getMethod();
                        Login<?> login = method.verifyExternalAuthenticationRedirect(request);
                        return new VerifiedExternalAuthenticationRedirect(method, login);

                case LOGOUT:
                        throw new ExternalAuthenticationServiceLogoutRequestException();

                case INVALID:
                        throw new MessageException(i18n.core("HTTP_BAD_REQUEST"));

                default:
                        return null;
                }
        }

        @Override
        public final Set<String> verifyExternalLogoutRequest(TractionRequest request, String requestedMethodName) {
                LoginMethod method = getLoginMethod(requestedMethodName);
                if (method == null) {
                        return null;
                }

                return method.verifyExternalLogoutRequest(request);
        }

        /**
         * Given a potential external authentication token request, return a 'validated' LoginMethod target; e.g. valid request configuration that can be logged in by the server. Subclasses can override this method if they want target requests to be validated differently than the behavior in {@link #getValidatedLoginMethodDefault(TractionRequest, String)}.
         *
         * @param request Request to determine the target Authenticator for.
         * @param methodName
         *            Name of the external service login method to use.
         *
         * @return an instance of LoginMethodValidationResult representing a concrete reference to a validated configuration of a login method (e.g. with a specified Identity Provider).
         */
        protected LoginMethodValidationResult getValidatedLoginMethod(TractionRequest request, String methodName) {
                return getValidatedLoginMethodDefault(request, methodName);
        }

        /**
         * Given a potential external authentication token request, return a 'validated' LoginMethod target; e.g. valid request configuration that can be logged in by the server. This implements the default validation used by the overridable {@link #getValidatedLoginMethod(TractionRequest, String)}.
         *
         * @param request Request to determine the target Authenticator for.
         * @param methodName
         *            Name of the external service login method to use.
         *
         * @return an instance of LoginMethodValidationResult representing a concrete reference to a validated configuration of a login method (e.g. with a specified Identity Provider).
         */
        protected final LoginMethodValidationResult getValidatedLoginMethodDefault(TractionRequest request, String methodName) {
                LoginMethod method = getLoginMethod(methodName);
                if (method == null) {
                        return new LoginMethodValidationResult(LoginMethodValidationResultType.UNSUPPORTED);
                }

                // A LOGOUT result needs only the referrer check; SUPPORTED also needs the state to
                // match the browser ID cookie.
                if (checkRedirectReferrerMatchesExpectedQ(request, method)) {
                        if (method.isLogoutRequest(request)) {
                                return new LoginMethodValidationResult(LoginMethodValidationResultType.LOGOUT, method);
                        }

                        if (checkStateQ(request, method)) {
                                return new LoginMethodValidationResult(LoginMethodValidationResultType.SUPPORTED, method);
                        }
                }

                return new LoginMethodValidationResult(LoginMethodValidationResultType.INVALID, method);
        }

        /**
         * Retrieve the LoginMethod configuration referred to by {@code methodName}.
         *
         * @param methodName
         *            Name of the external service login method to use.
         *
         * @return The LoginMethod instance the request is trying to target, or {@code null} if the request is for an unsupported or unconfigured method.
         */
        protected abstract LoginMethod getLoginMethod(String methodName);

        private final boolean checkRedirectReferrerMatchesExpectedQ(TractionRequest request, LoginMethod method) {
                Set<URL> allowedReferrers = method.getAllowedReferrerBaseURLs();
                // A null set turns the referrer check off entirely, while an empty set rejects
                // every request.
                if (allowedReferrers == null) {
                        return true;
                }

                String referrerUrlSpec = request.getHeader("Referer");
                if (StringUtils.isBlank(referrerUrlSpec)) {
                        Debug.logWarning("Referer URL missing.");
                        return false;
                }

                URL referrerUrl;
                try {
                        // URI.create throws IllegalArgumentException on bad syntax and toURL
                        // throws on non-absolute or unknown schemes, so both are treated as a
                        // mismatch.
                        referrerUrl = URI.create(referrerUrlSpec).toURL();
                } catch (MalformedURLException | IllegalArgumentException e) {
                        Debug.logWarning(Debug.auth, e, "Failed to create a valid URL from the Referer for this request, " + referrerUrlSpec);
                        return false;
                }

                for (URL allowedReferrer : allowedReferrers) {
                        if (UrlUtil.haveSameRoots(referrerUrl, allowedReferrer)) {
                                Debug.auth.println("Referrer URL matches allowed root for ", allowedReferrer);
                                return true;
                        }
                }

                Debug.logWarning("Referer URL " + referrerUrl + " for did not match any allowed refererres for " + this + "(" + StringUtil.join(allowedReferrers, ", ") + ").");
                return false;
        }

        private final boolean checkStateQ(TractionRequest request, LoginMethod method) {
                Cookie browserIdCookie = request.getBrowserIdCookie();
                if (browserIdCookie == null) {
                        Debug.logWarning("Missing required non-empty browser ID cookie.");
                        return false;
                }

                String stateParameterName = method.getStateRequestParameterName();
                String state = request.getParameter(stateParameterName);
                if (StringUtils.isBlank(state)) {
                        Debug.logWarning("Missing required request parameter '" + stateParameterName + "' to match the browser ID in the " + browserIdCookie.getName() + " cookie.");
                        return false;
                }

                String browserIdFromState = getBrowserIdFromState(state);
                // Ties the external response to the browser that began the flow; the check fails
                // whenever the state's browser ID differs from the cookie value.
                if (Objects.equals(browserIdCookie.getValue(), browserIdFromState)) {
                        return true;
                } else {
                        Debug.logWarning("Required cookie and state parameter " + stateParameterName + " don't match for " + this + ".");
                        return false;
                }
        }
        
        /**
         * Gets the login cookie duration that should be used for logins for
         * {@code this} external authentication service.
         *
         * @param req
         *           The current request.
         * @return the server's default login cookie duration.
         */
        protected int getLoginCookieDuration(TractionRequest req) {
                // Subclasses may override this to give external logins a different cookie
                // lifetime.
                return ServerConfiguration.getInstance().getServer().getLoginRules().defaultCookieDuration();
        }
}
