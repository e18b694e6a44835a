/*
 * Finds logins from a request header, and for some requests hands the work to a
 * RealmsLoginManager. A non-empty header yields a login for the named LDAP user, unless the name
 * equals the configured guest name. Without the header, useRealms decides whether the realms
 * manager is asked. That happens only when there is no x-forwarded-host header and the servlet
 * path is one of the configured paths. promptLogin follows the same split: realms prompting, or a
 * redirect to the configured login URL. The URL, header and guest settings sit in static fields
 * that each construction overwrites for all instances.
 */
package com.bralatix.siteminder;

import com.bralatix.admin.RealmsLoginManager;
import com.bralatix.admin.ldap.LdapType;
import com.bralatix.admin.ldap.LdapUser;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The SiteMinderLoginManager finds a login by looking for a special header, and if 
 * that header is missing, uses the realms login manager for the configured servlet paths.
 *
 */
public class SiteMinderLoginManager extends AbstractLoginManager implements LoginManager {
  
  /**
   * Switches the request's URL generator to mode 1 and qualifies the URL through the generator
   * that setFullyQualifyMode returns.
   */
  public static String fullyQualify( TractionRequest req, String tractionUrl ) {
    TractionUrlGenerator urlgen = req.getUrlGenerator();
    urlgen = urlgen.setFullyQualifyMode(1);
    return urlgen.fullyQualify(tractionUrl);
  }
  

  /**
   * These are static and written by every constructor call, so the most recently built manager's
   * settings apply to all instances. findLogin and promptLogin read them.
   */
  protected static volatile String siteMinderLoginURL = null;
  protected static volatile String siteMinderHeader = null;
  protected static volatile String siteMinderGuestName = null;
  
  public static final String REALMS_SERVLET_PATHS = "realms_servlet_paths";

  /**
   * Paths are matched by exact string equality against getServletPath, so "/webdav" matches but
   * "/webdav/" does not.
   */
  private final Set<String> realms_servlet_paths = new HashSet<String>();
  private final RealmsLoginManager realmsLogin;
  
  private final LdapType type;
	  
  public SiteMinderLoginManager(UserDirectory userDirectory, String authenticatesPrincipalType) {
    super(userDirectory,authenticatesPrincipalType);
    this.type = userDirectory.getOrLoadRequiredPrincipalType("ldap", LdapType.class);
    // indicate that the principal uid is not its DN
    this.type.getLdapConfig().setReferenceUserByDN( false );
    realmsLogin = new RealmsLoginManager(userDirectory, authenticatesPrincipalType);
    
    // endpoint where siteminder login message appears
    Configuration config = userDirectory.getConfiguration();

    // The value is a java.text.MessageFormat pattern. In promptLogin, {0} receives the absolute
    // after-login URL and {1} its URL-encoded form. Apostrophes and braces in the configured value
    // are therefore special.
    siteMinderLoginURL = SimpleProperties.loadString(config, "siteminder_login_url", "http://wsso.mycompany.com/passwordsscheck.html?TARGET=$SM${0}");
    siteMinderHeader = SimpleProperties.loadString(config, "siteminder_header","tractionuser");
    siteMinderGuestName = SimpleProperties.loadString(config, "siteminder_guest_name","guest");
    
    SimpleProperties.loadList(userDirectory.getConfiguration(), REALMS_SERVLET_PATHS, realms_servlet_paths, 1);
    // An empty configured list falls back to "/db" and "/webdav".
    if (realms_servlet_paths.isEmpty()) {
      realms_servlet_paths.add("/db");
      realms_servlet_paths.add("/webdav");
    }
    Debug.auth.println("SiteMinder intialized.");
    Debug.auth.println("* siteminder_login_url   = ", siteMinderLoginURL);
    Debug.auth.println("* siteminder_header      = ", siteMinderHeader);
    Debug.auth.println("* siteminder_guest_name  = ", siteMinderGuestName);
    Debug.auth.println("* realms_servlet_paths   = ", realms_servlet_paths);
  }
  
  @Override
  public Login<?> createLogin(final TractionRequest req, final String user, final char[] password, final ClientCertificate certificate) {
    return new SimpleLogin(user,password,certificate);
  }

  /**
   * Always false, whatever the request or user.
   */
  public boolean keepLogin(final TractionRequest req, final TractionResponse res, final User user) {
    return false;
  }

  @Override
  public Login<?> findLogin(final TractionRequest req, final TractionResponse res) throws UserDirectoryException {

    // TODO: will this cause 'double logins' in the audit
    String header = req.getHeader(siteMinderHeader);

    // isNotEmpty treats both a missing header (null) and an empty value as absent, so either case
    // goes to the realms check.
    if (StringUtils.isNotEmpty(header)) {
      String username = getUsername(header);
      // This is an exact, case-sensitive comparison with the configured guest name. Returning null
      // reports that no login was found.
      if (username.equals(siteMinderGuestName)) {
        Debug.auth.println("SiteMinderLoginManager.getLogin: guest account found ("+siteMinderGuestName+"), redirecting");
        return null;
      } else {
        // The login has no password or certificate. Its principal comes only from the uid lookup
        // on the next line.
        Login<?> login = createLogin(req,username,null,null);
        Principal principal = LdapUser.fromUID(getUserDirectory(), username);
        login.setPrincipal(principal);
        Debug.auth.println("SiteMinderLoginManager.getLogin: found "+username);
        return login;  
      }
      
    } else {
      if (useRealms(req)) {
        Debug.auth.println("SiteMinderLoginManager.getLogin: no "+siteMinderHeader+" header (try realms)");
        return realmsLogin.findLogin(req, res);
      } else {
        Debug.auth.println("SiteMinderLoginManager.getLogin: no "+siteMinderHeader+" header (return null)");
        return null;
      }
    }
  }

  private boolean useRealms(final TractionRequest req) {

    // Any non-null value, even an empty string, disables realms for this request.
    String x_forwarded_host = req.getHeader("x-forwarded-host");
    if (x_forwarded_host != null) {
      return false;
    }
    
    String servlet_path = req.getServletPath();
    // Example: with the default paths, a request whose servlet path is "/db" and which has no
    // x-forwarded-host header returns true here.
    if (realms_servlet_paths.contains(servlet_path)) {
      return true;
    }
    
    return false;
  }

  /**
   * @param headerValue the value of the siteminder header
   * @return the username taken from the header value; subclasses may clean it up.
   */
  protected String getUsername(String headerValue) {
    // The default returns the header unchanged. findLogin only calls this with a non-empty value.
    return headerValue;
  }

  @Override
  public void promptLogin(final TractionRequest req, final TractionResponse res, final Login<?> login, final FormattedMessage loginMessage, final String afterLoginURL) throws UserDirectoryException, IOException { 
    // Using the same useRealms test as findLogin means the prompt goes to the same source the
    // login would have been found from.
    if (useRealms(req)) {
      realmsLogin.promptLogin(req, res, login, loginMessage, afterLoginURL);
    } else {
      String afterLoginAbsoluteURL = fullyQualify( req, afterLoginURL );
      String encoded = UrlUtil.getUrlEncoding(afterLoginAbsoluteURL);
      MessageFormat fm = new MessageFormat(siteMinderLoginURL);
      // With the default pattern, the redirect ends in "TARGET=$SM$" followed by the absolute URL
      // unencoded, because the pattern uses only {0}.
      String url = fm.format(new String[] { afterLoginAbsoluteURL, encoded });
      res.sendRedirect(url);
      // After the redirect, the method never returns normally on this branch; callers get a
      // ViewCompleteException.
      throw new ViewCompleteException();
    }
  }

  /**
   * Nothing is stored, so this manager keeps no login state of its own between requests.
   */
  @Override
  public void setLogin(final TractionRequest req, final TractionResponse res, final Login<?> login, final long maxage) { 
  }

  @Override
  protected boolean useOldRedirectToLoginFormOnLogout() {
    return false;
  }

}
