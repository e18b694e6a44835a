/*
 * Authenticates logins against the LDAP principal type that the user directory loads at
 * construction. verifyLogin rejects a null login and returns early when skipVerify allows it. When
 * the login carries a password, it checks that password against LDAP and fills in a missing
 * principal. Every login that reaches the end has its last-authenticated date set and a successful
 * attempt recorded.
 */
package com.bralatix.siteminder;

import com.bralatix.admin.ldap.AbstractLdapPrincipal;
import com.bralatix.admin.ldap.LdapPrincipal;
import com.bralatix.admin.ldap.LdapType;
import com.bralatix.admin.ldap.LdapUser;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.log.Debug;

public class SiteMinderAuthenticator extends AbstractAuthenticator {

  /*
   * The LdapType is needed for password authentication. It is obtained by
   * passing its principal type name to UserDirectory.getOrLoadPrincipalType.
   */
  
  private final LdapType type;
  
  public SiteMinderAuthenticator(UserDirectory userDirectory, String authenticatesPrincipalType) {
    super(userDirectory, authenticatesPrincipalType);
    // getOrLoadPrincipalType can yield null here, so the next line turns that into a
    // ConfigurationException and construction fails.
    type = userDirectory.getOrLoadPrincipalType( "ldap", LdapType.class);
    if (type == null) throw new ConfigurationException("Failed to load LDAP principal type object.");
    // This changes the LDAP config held by the loaded type so that users are not referenced by
    // their DN.
    type.getLdapConfig().setReferenceUserByDN(false);
    Debug.auth.println("SiteMinderAuthenticator intialized.");
  }
  
  /*
   * (non-Javadoc)
   * @see com.bralatix.sdk.admin.AbstractAuthenticator#verifyLogin(com.bralatix.sdk.http.TractionRequest, com.bralatix.sdk.http.TractionResponse, com.bralatix.sdk.admin.Login)
   */
  @Override
  public void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login) throws UserDirectoryException {

    // A null login is rejected with the Welcome message instead of a bad-credentials error.
    if (login == null) {
      Debug.auth.println("SiteMinderAuthenticator.verifyLogin: login==null");
      throw new UserDirectoryException(
          null, 
          this, 
          SecurityViolationType.Welcome.getMessage()
          );
    }
    
    // password authentication is skipped when it is not needed for this login
    if (skipVerify(req,login)) {
      Debug.auth.println("SiteMinderAuthenticator.skipVerify");
      return;
    }

    // A login without a password goes straight to the success steps below with no LDAP check.
    if (login.hasPassword()) {
      verifyLoginWithPassword(req,res,login);
    }

    // password is okay
    Debug.auth.println("SiteMinderAuthenticator.verifyLogin: login ok for user " + login.getUsername());
    // The date is set on the login before the attempt is recorded, so
    // recordSuccessfulAuthenticationAttempt sees the updated login.
    login.setLastAuthenticated(req.getTodaysDate()); // date that this user logged in
    recordSuccessfulAuthenticationAttempt(req,login);
  }
  
  /**
   * The LDAP checkPassword call either returns normally or throws. A MessageException becomes
   * BadCredentials, and any RuntimeException becomes DirectoryServerError carrying its message and
   * cause. The principal is only set after the password check passes.
   */
  void verifyLoginWithPassword(TractionRequest req, TractionResponse res, Login<?> login) throws UserDirectoryException {

    /*
     * Authenticate using the ldap password.
     */
    Debug.auth.println("SiteMinderAuthenticator.verifyLogin: check LDAP");
    try {

      type.getLdapConnector().checkPassword(login.getUsername(), login.getPasswordAsString());
      /*
       * Construct the principal from the distinguished name of the user
       * found by uid.
       */
      if (!login.hasPrincipal()) {
        // The principal is built in two steps: first the user is found by uid, then a principal is
        // rebuilt from that user's distinguished name. An existing principal on the login is left
        // untouched.
        AbstractLdapPrincipal principalByUID = LdapUser.fromUID(getUserDirectory(), login.getUsername() );
        LdapPrincipal principalByDN = LdapPrincipal.fromDistinguishedName( type, principalByUID.getDistinguishedName() );
        Debug.auth.println("SiteMinderAuthenticator.verifyLogin: set principal to ",principalByUID," => ",principalByDN);
        login.setPrincipal( principalByDN );
      }
      Debug.auth.println("SiteMinderAuthenticator.verifyLogin: login ok for user ", login.getUsername() );
    }

    catch (MessageException e) {

      // login failed
      Debug.auth.println("SiteMinderAuthenticator.verifyLogin: login failed for user ",login.getUsername()," [",login,"]");

      // The MessageException is not attached as the cause, so callers only see the generic
      // bad-credentials message.
      throw new UserDirectoryException(
          null, 
          this,
          SecurityViolationType.BadCredentials.getMessage() 
          );
    } catch (RuntimeException e) {
      throw new UserDirectoryException(
          null, 
          this,
          SecurityViolationType.DirectoryServerError.getMessage(new String[]{e.getMessage()}), 
          e 
          );
    }

  }

}
