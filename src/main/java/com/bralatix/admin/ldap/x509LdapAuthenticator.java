/*
 * Authenticates a login by client certificate against LDAP. verifyLogin asks the LDAP connector of
 * the directory's required ldap principal type for an entry matching the login. On a match it
 * builds the login's principal from that entry's attributes and records success; otherwise it
 * records a failed attempt and throws.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.log.Debug;

public class x509LdapAuthenticator extends AbstractAuthenticator {

	private final LdapType ldapType;

	public x509LdapAuthenticator(UserDirectory userDirectory, String name) {
		super(userDirectory, name);
		this.ldapType = userDirectory.getOrLoadRequiredPrincipalType("ldap", LdapType.class);
		// The LDAP config object is changed in place to reference users by DN, so any other code
		// holding the same principal type also sees this setting.
		this.ldapType.getLdapConfig().setReferenceUserByDN(true);
		Debug.auth.println("x509LdapAuthenticator intialized.");
	}

	@Override
	public void verifyLogin(final TractionRequest req, final TractionResponse res, final Login<?> login) throws UserDirectoryException {
		if (login == null) {
			Debug.auth.println("x509LdapAuthenticator.verifyLogin: login==null");
			throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
		}
		// When skipVerify returns true, the login is accepted with no LDAP lookup and no success
		// is recorded.
		if (skipVerify(req,login)) {
			Debug.auth.println("x509LdapAuthenticator.skipVerify");
			return;
		}
		
		final LdapAttributes match = ldapType.getLdapConnector().findCertificateMatch(login);
		
		if (match != null) {
			login.setPrincipal(LdapPrincipal.fromLdapAttributes(this.ldapType, match));
			Debug.auth.println("x509LdapAuthenticator.verifyLogin: login ok for user " + login.getUsername());
			login.setLastAuthenticated(req.getTodaysDate());
			recordSuccessfulAuthenticationAttempt(req, login);
		} else {
			Debug.auth.println("x509LdapAuthenticator.verifyLogin: login failed for user " + login.getUsername() + " ["
					+ login + "]");
			throw recordFailedAuthenticationAttemptException(req, login);
		}
	}

}
