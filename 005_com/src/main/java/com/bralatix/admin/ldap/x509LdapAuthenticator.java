/*
 * Authenticates a login by asking the directory's LDAP connector for an entry that matches the
 * login's client certificate. init must run first: it registers the "ldap" principal type and sets
 * its config to reference users by DN. verifyLogin then uses that stored type both to find the
 * match and to build the principal.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

/**
 * Search LDAP for a user matching the client certificate of the login.
 * <p>
 * The LDAP connection settings are those of the "ldap" principal type of the
 * user directory.
 * </p>
 */
public class x509LdapAuthenticator extends AbstractAuthenticator {

    private LdapType ldapType;

    @Override
    public void init(final UserDirectory directory, GetProperty settings) {
	super.init(directory, settings);
	// NOTE: users are referenced by their DN.
	this.ldapType = (LdapType) directory.registerPrincipalType("ldap");
	this.ldapType.getLdapConfig().setReferenceUserByDN(true);
	Debug.auth.println("x509LdapAuthenticator intialized.");
    }

    @Override
    public void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login,
	    boolean clientCertificateRequired) throws UserDirectoryException {
	if (login == null) {
	    Debug.auth.println("x509LdapAuthenticator.verifyLogin: login==null");
	    // A missing login is rejected with the generic Welcome message, without recording a failed
	    // attempt.
	    throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
	}
	if (skipVerify(req, login)) {
	    Debug.auth.println("x509LdapAuthenticator.skipVerify");
	    return;
	}
	// A null result means no entry matched the certificate, which leads to the failure branch
	// below.
	LdapAttributes user = this.ldapType.getLdapConnector().findCertificateMatch(login);
	if (user != null) {
	    // authenticated
	    login.setPrincipal(LdapPrincipal.fromLdapAttributes(this.ldapType, user));
	    Debug.auth.println("x509LdapAuthenticator.verifyLogin: login ok for user " + login.getUsername());
	    login.setLastAuthenticated(req.getTodaysDate());
	    this.recordSuccessfulAuthenticationAttempt(req, login);
	}
	else {
	    Debug.auth.println("x509LdapAuthenticator.verifyLogin: login failed for user "
		    + login.getUsername() + " [" + login + "]");
	    // The failed attempt is recorded and the returned exception is thrown, so this branch
	    // always ends with an exception.
	    throw this.recordFailedAuthenticationAttemptException(req, login);
	}
    }
}
