package tsi.auth;

import com.bralatix.sdk.admin.Login;

import core.traction.sdk.util.SpecialKeyBasedLoginVerificationResult;

import tsi.http.TsiServletRequest;

/**
 * A functional interface, so a verifier can be supplied as a lambda or method reference.
 */
@FunctionalInterface
public interface SpecialKeyBasedLoginMethod {
/**
 * Verifies a special key based login and returns the result.
 * @param authprov the authentication provider
 * @param req the request carrying the key
 * @param l the login being verified
 * @return the verification result
 */
	public SpecialKeyBasedLoginVerificationResult verify(final AuthProvider authprov, final TsiServletRequest req, final Login<?> l);

}
