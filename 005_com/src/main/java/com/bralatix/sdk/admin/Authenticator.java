package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;

import java.io.IOException;
import java.util.Set;

/**
 * Verifies logins for a user directory. The default methods describe an authenticator with no
 * external login methods.
 */
public interface Authenticator extends UserDirectoryComponent {

	boolean getAllowOwnerLogin();

	boolean getAllowVisitorLogin();

	void verifyLogin(
			TractionRequest req,
			TractionResponse res,
			Login<?> login,
			boolean isAfterLoginAction)
	throws UserDirectoryException;

	/**
	 * Returns details of all external service authentication methods supported by this
	 * Authenticator that should be available to the client.
	 *
	 * <p>This implementation returns an empty collection.
	 */
	public default Iterable<? extends LoginMethod.PublishedDetails> getPublishedLoginMethods(Context context) {
		return ImmutableList.of();
	}

	// returns null if the requested method is not valid
	public default LoginMethod onBeforeSendExternalAuthenticationRedirect(Context context, String requestedMethodName) {
		return null;
	}

	/**
	 * Returns null by default, meaning this authenticator verifies no external redirect.
	 */
	public default VerifiedExternalAuthenticationRedirect verifyExternalAuthenticationRedirect(TractionRequest request, TractionResponse response, String requestedMethodName)
			throws IOException, UserDirectoryException, ExternalAuthenticationServiceLogoutRequestException {
		return null;
	}

	public default Set<String> verifyExternalLogoutRequest(TractionRequest request, String requestedMethodName) {
		return null;
	}

	/**
	 * Returns this authenticator cast to the given type if it is an instance of that type,
	 * otherwise null.
	 */
	public default <A extends Authenticator> A getAuthenticator(Class<A> type) {
		if(type.isAssignableFrom(getClass()))
			return type.cast(this);
		return null;
	}
}
