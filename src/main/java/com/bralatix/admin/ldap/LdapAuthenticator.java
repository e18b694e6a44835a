/*
 * Verifies login passwords against an LDAP directory, using the "ldap" principal type loaded from
 * the user directory. The constructor reads whether to authenticate as the principal, with a
 * default of true, and switches the LDAP configuration away from referencing users by DN.
 * verifyLogin chooses the ID to check, passes the password to the LDAP connector, and on success
 * attaches an LdapUser if the login has none, stamps the authentication time and records the
 * success. A rejected password is recorded as a failed attempt and thrown, while directory or
 * configuration problems become a directory server error.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.DirectoryServiceUnavailableException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

public class LdapAuthenticator extends AbstractAuthenticator {

    public static final String LDAP_AUTHENTICATE_AS_PRINCIPAL = "ldap_authenticate_as_principal"; // Could be "true" or "false"
    private final LdapType ldapType;
    private final boolean authAsPrincipal;

    public LdapAuthenticator(UserDirectory userDirectory, String authDomain) {
        super(userDirectory, authDomain);
        // The property defaults to true when it is absent from the configuration.
        this.authAsPrincipal = SimpleProperties.loadBoolean(userDirectory.getConfiguration(), LDAP_AUTHENTICATE_AS_PRINCIPAL, true);
        this.ldapType = userDirectory.getOrLoadRequiredPrincipalType("ldap", LdapType.class);
        // Modifies the configuration of the shared LDAP type each time an authenticator is
        // constructed.
        ldapType.getLdapConfig().setReferenceUserByDN(false);
        Debug.auth.println("LdapAuthenticator intialized.");
    }

    @Override
    public void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login) throws UserDirectoryException {
        if (login == null) {
            Debug.auth.println("LdapAuthenticator.verifyLogin: login==null");
            throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
        }
        // A skipped login returns without recording either success or failure.
        if (skipVerify(req, login)) {
            Debug.auth.println("LdapAuthenticator.skipVerify");
            return;
        }
        final String loginName = login.getUsername();
        final Principal principal = login.getPrincipal();

        String id = loginName;
        // When this is false, the user name is checked even if a principal is present.
        if (this.authAsPrincipal) {
            if (principal == null) {
                Debug.auth.println("LdapAuthenticator.verifyLogin: can't authenticate via principal (none specified); using user name ", loginName, "instead.");
            } else {
                id = principal.getId();
            }
        }

        try {
            // A rejected password is signalled by the exception, so reaching the next line means
            // the password was accepted.
            this.ldapType.getLdapConnector().checkPassword(id, login.getPasswordAsString());
            if (principal == null) {
                // This lookup by user name matches the ID that was checked, because without a
                // principal the ID is always the user name.
                login.setPrincipal(LdapUser.fromUID(getUserDirectory(), login.getUsername()));
            }
            Debug.auth.println("LdapAuthenticator.verifyLogin: login ok for user ", id);
            login.setLastAuthenticated(req.getTodaysDate());
            recordSuccessfulAuthenticationAttempt(req, login);
        } catch (MessageException e) {
            Debug.auth.println("LdapAuthenticator.verifyLogin: login failed for user ", id, " [", login, "]");
            // The helper records the failure and returns the exception that is thrown here.
            throw recordFailedAuthenticationAttemptException(req, login);
        } catch (DirectoryServiceUnavailableException | ConfigurationException e) {
            // The cause's message is placed into the error text, and the cause itself is kept.
            throw new UserDirectoryException(null, this,
                    SecurityViolationType.DirectoryServerError.getMessage(new String[]{e.getMessage()}), e);
        }
    }
}
