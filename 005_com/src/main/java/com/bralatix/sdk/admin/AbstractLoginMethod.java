/*
 * Base for login methods that send the browser to an external authentication service. Subclasses
 * supply the client id, authenticator, link text and form parameters. This class builds the URLs
 * of the redirect-sender and redirect-handler servlets from the authenticator's user directory,
 * and names the nonce cookie for each method from a hash the subclass computes. Before the
 * redirect is sent, it makes sure the nonce cookie and browser id are set on the context. The
 * published details are a view bound to one context that reads this method's values on each call.
 */
package com.bralatix.sdk.admin;

import com.google.common.base.Suppliers;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;

import java.util.Arrays;
import java.util.function.Supplier;

public abstract class AbstractLoginMethod implements LoginMethod {

	private static final String                                NONCE_COOKIE_NAME_PREFIX = "OIDCNonce";

	protected static final String toHashIdString(long hash) {
		// Long.toHexString treats the value as unsigned, so 255 gives "ff" and -1 gives
		// "ffffffffffffffff".
		return Long.toHexString(hash);
	}

	/**
	 * Each getter calls the enclosing login method when it is invoked, so the details are not a
	 * snapshot, and getPublishedDetails makes a new view on every call.
	 */
	private final class PublishedDetailsImpl implements PublishedDetails {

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
			// With no return URL the bare sender-servlet path is returned. Otherwise "?returnto="
			// and the URL-encoded return URL are appended to that path.
			String path = getPathForPreAuthenticationUrl(context.getRequest());
			String returnTo = AbstractExternalServiceAuthenticator.getReturnToUrlOnLogin(context.getRequest());
			if(returnTo==null)
				return path;

			StringBuilder url = new StringBuilder(path);
			url.append('?');
			url.append("returnto");
			url.append('=');
			UrlUtil.printUrlEncoding(url, returnTo);
			return url.toString();
		}

		@Override
		public final String getFormAction() {
			return getRedirectFormActionUrl();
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

	/**
	 * Memoized, so computeNonceCookieNameIdHash runs once per instance at the first
	 * getNonceCookieName call, and the cookie name stays fixed after that.
	 */
	private final Supplier<String> nonceCookieNameIdHashStr = Suppliers.memoize(()-> toHashIdString(computeNonceCookieNameIdHash()));

	protected abstract String getClientId();

	@Override
	public abstract AbstractExternalServiceAuthenticator getAuthenticator();

	@Override
	public final PublishedDetails getPublishedDetails(Context context) {
		return new PublishedDetailsImpl(context);
	}

	protected abstract GetProperty getRedirectFormParameters(Context context);

	protected abstract String getLinkText();

	protected abstract String getLinkDescription();

	@Override
	public void modifyResponseForSendExternalAuthenticationRedirect(Context context) {
		// make sure Nonce cookie is set
		AbstractExternalAuthenticationServiceLoginServlet.getOrSetNonce(context, getNonceCookieName());
		// make sure the browser id is set
		context.getBrowserIdValue();
	}

	@Override
	public final String getAfterAuthenticationRedirectUrlPath(TractionRequest req) {
		return ExternalAuthenticationRedirectHandlerServlet.getPathForServletUrl(getAuthenticator().getUserDirectory(), this);
	}

	@Override
	public final String getNonceCookieName() {
		// Joins the prefix and the hex hash with '-', so a hash of 255 gives "OIDCNonce-ff".
		return StringUtil.join(Arrays.asList(NONCE_COOKIE_NAME_PREFIX, nonceCookieNameIdHashStr.get()), '-');
	}

	protected abstract long computeNonceCookieNameIdHash();

	private final String getPathForPreAuthenticationUrl(TractionRequest req) {
		return ExternalAuthenticationRedirectSenderServlet.getPathForServletUrl(req, getAuthenticator().getUserDirectory(), this);
	}

}
