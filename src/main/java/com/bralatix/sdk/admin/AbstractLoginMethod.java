package com.bralatix.sdk.admin;

import com.google.common.base.Suppliers;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Collect common method implementations for reuse across various implementations of {@link LoginMethod}.
 *
 */
public abstract class AbstractLoginMethod implements LoginMethod {
    /**
     * @param hash
     * @return a string to use for the purposes of a hash code; this version is the hexadecimal encoding of the bits,
     *         which is most likely useful for grepping corresponding log entries.
     */
    protected static final String toHashIdString(long hash) {
        return Long.toHexString(hash);
    }

    private static final String NONCE_COOKIE_NAME_PREFIX = "OIDCNonce";

    /** Published details of a login method */
    private final class PublishedDetailsImpl implements LoginMethod.PublishedDetails {
        private final Context context;

        public PublishedDetailsImpl(Context context) {
            this.context = context;
        }
        @Override
        public final String getUserDirectoryName() {
            return getAuthenticator().getUserDirectory().getName();
        }
        @Override
        public final String getName() {
            return AbstractLoginMethod.this.getName();
        }
        @Override
        public final String getDisplayName() {
            return AbstractLoginMethod.this.getDisplayName();
        }
        @Override
        public final Role getRole() {
            return AbstractLoginMethod.this.getRole();
        }
        @Override
        public final String getLoginPageUrl() {
            // The login page url goes to the sender servlet, carrying any valid return to url
            // forward as a "returnto" parameter.
            final String path = getPathForPreAuthenticationUrl(context.getRequest());
            final String returnTo = AbstractExternalServiceAuthenticator.getReturnToUrlOnLogin(context.getRequest());
            if (returnTo == null) {
                return path;
            }
            final StringBuilder url = new StringBuilder(path);
            url.append('?');
            url.append("returnto");
            url.append('=');
            // The return to value is url-encoded so it survives as a single query parameter value.
            UrlUtil.printUrlEncoding(url, returnTo);
            return url.toString();
        }
        @Override
        public final String getFormAction() {
            return AbstractLoginMethod.this.getRedirectFormActionUrl();
        }
        @Override
        public Icon getImage() {
            return null;
        }
        @Override
        public final GetProperty getRedirectFormParameters() {
            return AbstractLoginMethod.this.getRedirectFormParameters(context);
        }
        @Override
        public final String getLinkText() {
            return AbstractLoginMethod.this.getLinkText();
        }
        @Override
        public final String getLinkDescription() {
            return AbstractLoginMethod.this.getLinkDescription();
        }
        private final AbstractExternalServiceAuthenticator getAuthenticator() {
            return AbstractLoginMethod.this.getAuthenticator();
        }
    }

    @Override
    public abstract AbstractExternalServiceAuthenticator getAuthenticator();

    /***
     * Memoized cached version of the id hash, since the hash is always the same.
     */
    private final Supplier<String> nonceCookieNameIdHashStr
            = Suppliers.memoize(() -> toHashIdString(computeNonceCookieNameIdHash()));

    /**
     * Construct a new published details object each time it is requested.
     */
    @Override
    public final LoginMethod.PublishedDetails getPublishedDetails(Context context) {
        // A new object each call, since the details depend on the request held by the given
        // context.
        return new PublishedDetailsImpl(context);
    }

    @Override
    public void modifyResponseForSendExternalAuthenticationRedirect(Context context) {
        // The nonce cookie must be set before the redirect so the returned ID token's nonce can be
        // checked against it.
        AbstractExternalAuthenticationServiceLoginServlet.getOrSetNonce(context, getNonceCookieName());
        // Called only for its side effect; the value itself is not needed here
        context.getBrowserIdValue();
    }

    /**
     * @see com.bralatix.sdk.admin.LoginMethod#getAfterAuthenticationRedirectUrlPath(com.bralatix.sdk.http.TractionRequest)
     * 
     */
    @Override
    public final String getAfterAuthenticationRedirectUrlPath(TractionRequest req) {
        return ExternalAuthenticationRedirectHandlerServlet.getPathForServletUrl(getAuthenticator().getUserDirectory(),
                this);
    }

    /**
     * Create a name for the nonce cookie that's unique to this specific LoginMethod instance, so that even with multiple
     * instances and use of the same ID Provider account, we'll receive the correct issued nonce value in subsequent
     * ID Token validation.
     * 
     * @see com.bralatix.sdk.admin.LoginMethod#getNonceCookieName()
     */
    @Override
    public final String getNonceCookieName() {
        // For example, a hash of 255 gives the cookie name "OIDCNonce-ff".
        return StringUtil.join(Arrays.asList(NONCE_COOKIE_NAME_PREFIX, nonceCookieNameIdHashStr.get()), '-');
    }

    /**
     * @return the client identifier for this login method, if it has one, or null
     */
    protected abstract String getClientId();

    /**
     * At the time of the redirect, the full context, including the request, is available to follow arbitrarily
     * complex algorithms for binding up this content.
     * 
     * @param context
     * @return the new list of parameters that need to be interpolated into the body of the form.
     */
    protected abstract GetProperty getRedirectFormParameters(Context context);

    /**
     * @return the key string for the link text appropriate for the specific authentication method
     */
    protected abstract String getLinkText();

    /**
     * @return the key string for the description text appropriate for the specific authentication method
     */
    protected abstract String getLinkDescription();

    /**
     * @return unique-enough ID value for the purposes of differentiating different LoginMethod instances that are
     *         created from (possibly multiple) configurations of the same ID Provider and Traction server.
     */
    protected abstract long computeNonceCookieNameIdHash();

    /**
     * @param req
     * @return a path to the servlet that will direct the user over to the corresponding authentication service.
     */
    private final String getPathForPreAuthenticationUrl(TractionRequest req) {
        return ExternalAuthenticationRedirectSenderServlet.getPathForServletUrl(req,
                getAuthenticator().getUserDirectory(), this);
    }
}
