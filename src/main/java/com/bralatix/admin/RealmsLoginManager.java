package com.bralatix.admin;

import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.IOException;

import org.apache.commons.lang3.Strings;

public class RealmsLoginManager extends AbstractLoginManager
{
  /**
   * UA HTTP header fragment found in WebDrive requests.
   */
  protected static final String UA_HEADER_FRAGMENT_WEBDRIVE = "webdrive";

 /**
  * UA HTTP header fragment found in Mac OS/X Finder WebDAV requests.
  */
  protected static final String UA_HEADER_FRAGMENT_WEBDAVFS = "webdavfs";    

  /**
   * UA HTTP header fragment found in Windows WebDAV requests.
   */
  protected static final String UA_HEADER_FRAGMENT_MSWEBDAV = "microsoft-webdav-miniredir";
  
  private static final TractionSecurityManager visitorSecurity() {
    return Engine.atoms.getVisitorUser().createSecurityManager();
  }

  /** 
   * Configuration property that allows journal authentication for externally
   * managed accounts; it defaults to false.
   */
  private static final String PROP_NAME_JOURNAL_AUTHENTICATION_ALLOWED = "external_users_allow_journal_authentication";
  
  private final boolean allowsJournalAuthenticationForExternallyManagedAccounts;
  
  public RealmsLoginManager(UserDirectory directory, String name)
  {
    super(directory, name);
    this.allowsJournalAuthenticationForExternallyManagedAccounts =
        directory.getConfiguration().
        getBooleanProperty(PROP_NAME_JOURNAL_AUTHENTICATION_ALLOWED,false);
  }

  /** cookies are unused */
  public boolean keepLogin(TractionRequest req, TractionResponse res, User user)
  {
    return false;
  }

  @Override
  public Login<?> createLogin(TractionRequest req, String user, char[] password, 
      ClientCertificate certificate)
  {
    return new SimpleLogin(user, password, certificate);
  }

  /*
   * Find the login credentials attached to the HTTP request.
   * We answer <code>null</code> if the TractionRequest does not contain a login request.
   */
  public Login<?> findLogin(TractionRequest req, TractionResponse res)
  throws UserDirectoryException
  {
    Login<?> ret = null;
    String auth = req.getHeader("Authorization");

    if (auth != null) {

      if (auth.indexOf("Basic") == 0) {
        // only provide basic auth support for realms login managers
        final String tractionid = Base64Util.getDecodedString(auth.substring(6), Debug.auth);

        ret = new SimpleLogin(tractionid, req.getClientCertificate());

        // Internal WebDAV requests carry a further base64-encoded username.
        if (req.isInternalWebdavRequest()) {
          String username = ret.getUsername();
          username = Base64Util.getDecodedString(username, Debug.auth);
          ret.setUsername(username);
        }
      }
      else {
        throw new UserDirectoryException(null, this, 
            SecurityViolationType.AuthorizationHeaderRequiresBasic.getMessage());
      }

    }
    /*
     * If no Authorization HTTP request header is found, proceed unauthenticated
     * when the referer is this host, or when the visitor has read access to the
     * requested URL and the user agent is not one that is always prompted.
     * Otherwise, force the authentication (which yields an HTTP "unauthorized"
     * response).
     */
    else {
      final String host1 = req.getHeader("Host");
      final String referer = req.getHeader("Referer");
      final String host2 = UrlUtil.getHostFromURL(referer);
      final boolean refererIsTraction = (host1!=null && host1.equals(host2));

      if (!refererIsTraction) {
        String uri = req.getServletPath();

        // append the path info if present
        String pathinfo = req.getPathInfo();
        if (pathinfo != null) {
          uri = uri + pathinfo;
        }

        final String uaHeader = req.getHeader("User-Agent");
        if (!visitorSecurity().checkFileQ(uri, Permission.READ)
            ||
            alwaysPrompt(uaHeader)) {
          throw new UserDirectoryException(null,this, 
              SecurityViolationType.AuthorizationHeaderMissing.getMessage(), null);
        }
        Debug.auth.println(getClass().getSimpleName(), 
            ".getLogin: visible to visitor, not prompting for user-agent ", uaHeader);
      } 
    }

    Debug.auth.println(getClass().getSimpleName(), ".getLogin: returning ", ret);
    return ret;
  }

  /**
   * Answer whether the user agent is a WebDAV client that should always be
   * prompted for credentials, even for files visible to the visitor user.
   */
  private final boolean alwaysPrompt(final String uaHeader)
  {
    if (uaHeader == null) {
      Debug.useragent.println("No realms useragent header");
      return false;
    }
    Debug.useragent.println("Realms useragent = ", uaHeader);
    if (Strings.CI.contains(uaHeader, UA_HEADER_FRAGMENT_WEBDRIVE)) {
      return true;            
    }
    if (Strings.CI.contains(uaHeader, UA_HEADER_FRAGMENT_WEBDAVFS)) {
      return true;            
    }
    if (Strings.CI.contains(uaHeader, UA_HEADER_FRAGMENT_MSWEBDAV)) {
      return true;            
    }
    return false;
  }

  //--------------- Login methods ---------------

  /**
   * Ask the client for Basic credentials with a 401 response.
   */ 
  public void promptLogin(TractionRequest req, TractionResponse res, Login<?> login,
      FormattedMessage loginMessage, String afterLoginURL)
  throws UserDirectoryException, IOException
  {
    // An unauthorized response will cause the browser to display popup asking for the user/password
    Debug.auth.println(getClass().getSimpleName(), ".promptLogin: 401 UNAUTHORIZED");
    res.setStatus(TractionResponse.SC_UNAUTHORIZED);
    res.setHeader("WWW-Authenticate", "Basic realm=\"Traction\"");
  }

  public void setLogin(TractionRequest req, TractionResponse res, Login<?> login, long duration)
  throws UserDirectoryException, IOException
  {
    throw new UnsupportedOperationException("Configuration error: RealmsLoginManager requires SessionLoginManager.");
  }

  @Override
  public final boolean allowsJournalAuthenticationForExternallyManagedAccounts()
  {
    return this.allowsJournalAuthenticationForExternallyManagedAccounts;
  }
  
}
