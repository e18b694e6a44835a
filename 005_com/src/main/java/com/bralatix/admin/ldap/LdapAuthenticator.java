/*
 * Checks LDAP logins for a user directory. init registers the directory's "ldap" principal type
 * and reads whether logins are checked against the principal id, and verifyLogin then checks the
 * password through that type's connector, so init must run first. A successful check records the
 * authentication time and a success, and creates a principal from the user name when the login had
 * none. A rejected password records a failure and throws, and directory or configuration errors
 * surface as a directory server error.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.DirectoryServiceUnavailableException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

/**
 * Authenticator for LDAP-backed User Directories.
 *
 * @see UserDirectory
 */
public class LdapAuthenticator extends AbstractAuthenticator {

  /** Configuration setting: whether the principal's id rather than the user name is used to authenticate. */
  public static final String LDAP_AUTHENTICATE_AS_PRINCIPAL = "ldap_authenticate_as_principal";

  /** The context for LDAP operations. */
  private LdapType ldapType;
  /** Whether or not principals or username should be used to authenticate for this Directory. */
  private boolean authAsPrincipal = false;

  @Override
  public void init(UserDirectory directory, GetProperty settings) {
    super.init(directory, settings);
    // The setting defaults to true when it is absent from the directory configuration.
    this.authAsPrincipal = SimpleProperties.loadBoolean(directory.getConfiguration(), LDAP_AUTHENTICATE_AS_PRINCIPAL, true);
    ldapType = (LdapType) directory.registerPrincipalType("ldap");
    ldapType.getLdapConfig().setReferenceUserByDN(false);
    Debug.auth.println("LdapAuthenticator intialized.");
  }

  @Override
  public void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login,
      boolean clientCertificateRequired) throws UserDirectoryException {
    if (login == null) {
      Debug.auth.println("LdapAuthenticator.verifyLogin: login==null");
      throw new UserDirectoryException(null, this,
          SecurityViolationType.Welcome.getMessage());
    }
    // When skipVerify holds, the method returns before any password check and without recording an
    // attempt.
    if (skipVerify(req, login)) {
      Debug.auth.println("LdapAuthenticator.skipVerify");
      return;
    }
    // Use the Principal if available to determine the name for authentication.
    String loginName = login.getUsername();
    Principal principal = login.getPrincipal();
    // With the setting on, a login carrying principal id "u42" and user name "user1" is checked as
    // "u42"; without a principal it falls back to "user1".
    if (authAsPrincipal) {
      if (principal == null) {
        Debug.auth.println(
            "LdapAuthenticator.verifyLogin: can't authenticate via principal (none specified); using user name ",
            loginName,
            "instead.");
      } else {
        loginName = principal.getId();
      }
    }
    try {
      ldapType.getLdapConnector().checkPassword(loginName, login.getPassword());
      // The new principal is looked up by the entered user name, even when the principal id would
      // otherwise have been used for the check.
      if (principal == null) {
        // we have to instantiate a new principal object, since we had no id.
        login.setPrincipal(LdapUser.fromUID(getUserDirectory(), login.getUsername()));
      }
      Debug.auth.println(
          "LdapAuthenticator.verifyLogin: login ok for user ", loginName);
      login.setLastAuthenticated(req.getTodaysDate());
      recordSuccessfulAuthenticationAttempt(req, login);
      return;
    } catch (MessageException e) {
      Debug.auth.println(
          "LdapAuthenticator.verifyLogin: login failed for user ", loginName, " [", login, "]");
      throw recordFailedAuthenticationAttemptException(req, login);
    }

    catch (DirectoryServiceUnavailableException | ConfigurationException e) {
      throw new UserDirectoryException(null, this,
          SecurityViolationType.DirectoryServerError
              .getMessage(new String[]{ e.getMessage() }),
          e);
    }
  }
}
