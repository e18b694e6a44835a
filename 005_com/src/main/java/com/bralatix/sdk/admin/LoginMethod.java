package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;

import java.net.URL;
import java.util.Set;

/**
 * Represents a method of logging in to Traction.
 *
 */
@Beta
public interface LoginMethod
{
	/**
	 * The name of the request parameter whose value is an arbitrary string unique to the application and the browser instance that the user is using to interact
	 * with the application, and that uniquely indicates the result of the authentication request/response. It allows the request/response to be matched to an HTTP
	 * session.
	 * <p/>
	 * Traction uses this parameter when the login method is federated, as defined by its {@link #getNonceCookieName() nonce cookie name}, in order to determine
	 * whether  incoming HTTP request is part of the same authentication session as the HTTP request that was sent to the federated identity provider.
	 */
	public final static String REQUEST_PARAMETER_NAME_STATE = "state";

	/**
	 * An examination of the role played by an external authenticator.
	 *
	 */
	@SDL
	public static enum Role
	{
		/**
		 * This external authenticator is the only one that traction is/can be configured for
		 */
		ONLY,

		/**
		 * This is the first of 2 external authenticators that Traction is/can be configured for
		 */
		PRIMARY,

		/**
		 * This is the second of 2 external authenticators that Traction is/can be configured for
		 */
		SECONDARY;

		/**
		 * Lowercase, so a role prints as "only", "primary" or "secondary". name() and valueOf
		 * still use the uppercase constant, so valueOf("primary") does not find PRIMARY.
		 */
		@Override
		public final String toString()
		{
			return name().toLowerCase();
		}
	}

	/**
	 * Gathers details of an external login we want to expose on various pages.
	 *
	 */
	@SDL(tag = "loginmethod")
	public static interface PublishedDetails
	{
		String getUserDirectoryName();

		/**
		 * Returns a short, single-word string that identifies the login method.
		 */
		String getName();

		/**
		 * Returns a longer, human-friendly string of the login method (Title Case).  This is used on tables and other listings
		 */
		String getDisplayName();

		/**
		 * Returns the role as described by Role above
		 */
		Role getRole();

		/**
		 * Returns the URL of the page prompting for login using this method. If this value is not provided, the user will be sent to the default login page.
		 */
		String getLoginPageUrl();

		/**
		 * Returns the URL (or path URL) of the form that will submit the login form. Useful for determining if the data sent was meant for this external login
		 * instance and if any additional processing for the request is necessary based on the login method. If this value is not provided, it defaults to the
		 * default Traction logon form action.
		 */
		String getFormAction();

		/**
		 * Returns the text for a login link.
		 */
		String getLinkText();

		/**
		 * Returns a description of the external login. This may be printed somewhere on a page after or inside a link for the login.
		 */
		String getLinkDescription();

		/**
		 * Gets an image that represents the login method, such as a logo.
		 */
		@SDL(tag = "loginmethod.html.image", tagNamespace = "loginmethod.image")
		Icon getImage();

		/**
		 * Returns parameter/values to add to a form that posts the a redirect URL to the external login. Note: This does not apply to form submissions that go
		 * directly to Traction.
		 */
		GetProperty getRedirectFormParameters();
	}

	/**
	 * Gets the name of the login method, which does not change within the lifetime of the application or when changing between versions of the same application.
	 */
	public abstract String getName();

	/**
	 * The human-friendly detailed name for this login method.
	 */
	public abstract String getDisplayName();

	/**
	 * The role (only, primary, secondary) that this login method fills.
	 */
	public abstract Role getRole();

	/**
	 * Gathers the details of an external login we want to expose on various pages.
	 */
	public abstract PublishedDetails getPublishedDetails(Context context);

	/**
	 * Gets the authenticator which supports authentication using this login method.
	 */
	public abstract Authenticator getAuthenticator();

	/**
	 * Whitelist the receiving URL of a redirected authentication request/response for some base URLs.
	 * <p/>
	 * If the authentication request/response is redirected to an URL that doesn't start, after variable substitution, with any of the whitelisted URLs,
	 * Traction will abort the login sequence with an exception.
	 *
	 * @return a set of whitelisted base URLs (without the http(s) protocol), possibly with variable references - lowercase only - such as "{traction-hostname}"
	 *         or "{base-hostname}"
	 */
	public abstract Set<URL> getAllowedReferrerBaseURLs();

	/**
	 * Gets the URL of the external login claims provider's authentication form action.
	 */
	public abstract String getRedirectFormActionUrl();

	/**
	 * If the a differently-named value to which the {@link #REQUEST_PARAMETER_NAME_STATE "state" parameter} maps the nonce cookie name should be used, for
	 * example to differentiate the standard name from one that's specific to Traction.
	 *
	 * @return a String that isn't null, empty or blank and which doesn't contain HTML query separators ("?" and "&").
	 */
	default String getStateRequestParameterName()
	{
		// An override must return a name with no "?" or "&", since the value is used as a query
		// parameter name. The default is "state".
		return REQUEST_PARAMETER_NAME_STATE;
	}

	/**
	 * Returns the part of the URL path which indicates that a request is the result of an automatic redirection to Traction following an authentication or account
	 * mapping.
	 * <p/>
	 * When Traction receives a request to that URL path, the request must be handled in a special way because it is an authentication/account mapping response.
	 */
	public abstract String getAfterAuthenticationRedirectUrlPath(final TractionRequest request);

	/**
	 * Gets the name of the nonce cookie, which is used with federated identity providers.
	 *
	 * @return null if the external authenticator for this login method isn't an external claims provider, otherwise a String that isn't null or BLANK and which
	 *         doesn't contain space(s).
	 *
	 * @see FederatedIdentityProviderAuthenticator#FederatedIdentityProviderAuthenticator
	 */
	public abstract String getNonceCookieName();

	public abstract void modifyResponseForSendExternalAuthenticationRedirect(final Context context);

	/**
	 * Verifies the security (anti-forgery) of an incoming authentication request and the eligibility of an authenticated user.
	 *
	 * @return the validated login (authentication and user eligibility), otherwise null to indicate that another external login method should be tried, if any.
	 */
	public abstract Login<?> verifyExternalAuthenticationRedirect(final TractionRequest request) throws UserDirectoryException;

	/**
	 * Verifies the security (anti-forgery) of an incoming logout request.
	 *
	 * @return the set of external claims mapping request parameters, otherwise null to indicate that the logout request is illegal.
	 */
	public abstract Set<String> verifyExternalLogoutRequest(final TractionRequest request);

	/**
	 * Determines if the request is a logout request.
	 *
	 * @return true if this is a logout request for the external login method, false otherwise.
	 */
	public abstract boolean isLogoutRequest(final TractionRequest request);
}
