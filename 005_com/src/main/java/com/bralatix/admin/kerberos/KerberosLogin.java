/*
 * Builds logins for users authenticated by Kerberos. createInstance resolves the Kerberos user
 * name and domain to a user name and principal through an LDAP search of the directory's Active
 * Directory principal type, then wraps them with the request's client certificate and the current
 * time. getLoginFromSession reuses a Kerberos login stored in the session only while
 * AbstractAuthenticator.skipVerify accepts it. getLogin converts any other kind of login into a
 * KerberosLogin. The nested Key rebuilds a login through the protected no-argument constructor
 * followed by copyTo, and every such login reports an empty password, no token, and a need to be
 * revalidated when loaded from a session.
 */
package com.bralatix.admin.kerberos;

import com.google.common.collect.ImmutableList;
import com.bralatix.admin.SessionLoginManager;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConfig;
import com.bralatix.admin.ldap.LdapQueryFilterArgument;
import com.bralatix.admin.ldap.SimplestLdapQueryFilterArgument;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.AbstractLogin;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginKey;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.kerberos.KerberosDetails;
import com.tractionsoftware.kerberos.NegTokenInit;
import com.tractionsoftware.kerberos.NegTokenTarg;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import tsi.sdk.admin.principal.ActiveDirectoryType;

public class KerberosLogin extends AbstractLogin<KerberosLogin>
{
  /**
   * Login key whose createLogin yields a fresh KerberosLogin filled by copyTo; copyTo adds nothing
   * beyond what the base key copies.
   */
  static final class Key extends AbstractLoginKey<KerberosLogin>
  {
    private static final long serialVersionUID = 3024337840976582257L;

    public Key(KerberosLogin login)
    {
      super(login);
    }

    @Override
    protected KerberosLogin createLogin()
    {
      KerberosLogin login = new KerberosLogin();
      copyTo(login);
      return login;
    }

    @Override
    protected void copyTo(KerberosLogin login)
    {
      super.copyTo(login);
    }
  }

  /**
   * Returns the given login unchanged when it is already a KerberosLogin. Otherwise it builds a
   * new login from the old one's user name, principal and last-authentication time, taking the
   * client certificate from the request rather than from the old login, and the duration from
   * loginDuration; kerbConf is not read.
   */
  public static KerberosLogin getLogin(KerberosConfig kerbConf,
                                       TractionRequest req,
                                       Login<?> login,
                                       long loginDuration)
  {
    if(login instanceof KerberosLogin)
    {
      KerberosLogin kerb = (KerberosLogin)login;
      Debug.auth.println("KerberosLogin.getLogin: returning login ", login);
      return kerb;
    }

    Debug.auth.println("KerberosLogin.getLogin: converting login to KerberosLogin for ", login.getUsername(), " (", login.getPrincipal(), ")");

    return new KerberosLogin(login.getUsername(), login.getPrincipal(),
                             req.getClientCertificate(),
                             login.getLastAuthenticated(),
                             loginDuration);
  }

  /**
   * Returns a re-usable login if there is one active (by session or cache time).
   */
  public static Login<?> getLoginFromSession(TractionRequest req, KerberosConfig kerb, long cacheTime)
  {
    // check for an existing login
    Login<?> login = SessionLoginManager.getLoginInSession(req.getSession(false), req);
    // A missing session login is null and fails the instanceof test as well, so both that case and
    // a login of another kind return null.
    if(!(login instanceof KerberosLogin kerbLogin)) return null;

    // Only a Kerberos session login is reused: it is copied with its own client certificate and
    // duration before the expiry check, so the stored login itself is never handed out.
    login = new KerberosLogin(login.getUsername(), login.getPrincipal(), login.getClientCertificate(),
                              login.getLastAuthenticated(), kerbLogin.getDuration());

    //if no, return null; if yes, return existing login
    if(AbstractAuthenticator.skipVerify(req, login, cacheTime))
    {
        Debug.auth.println("KerberosLogin.getLoginFromSession: re-using unexpired login from session");
        return login;
    }
    else
    {
        Debug.auth
                .println("KerberosLogin.getLoginFromSession: discarding expired login from session (last authenticated ",
                        login.getLastAuthenticated(),
                        "); this should cause a challenge to be sent to make the browser/user re-authenticate");
        return null;
    }
  }


  /**
   * Maps the Kerberos user name and domain to a directory principal. A null or "Visitor" user
   * name, or a search with no match, yields the visitor result, while a rejected domain or a
   * missing or invalid principal throws.
   */
  public static AbstractLogin.ResolvedUserWithPrincipal resolveUserWithPrincipal(KerberosConfig kerb,
                                                                                 ActiveDirectoryType type,
                                                                                 KerberosDetails krbDetails) {
    String userName = krbDetails.getUserName();
    if (userName == null || "Visitor".equals(userName)) {
      return ResolvedUserWithPrincipal.visitor();
    }

    List<String> defaultDomains = kerb.getDefaultDomains();
    String domain = krbDetails.getDomain();
    String searchDomain;
    // Without a domain in the Kerberos details, the first default domain is searched, or "*" when
    // there are no defaults; for example, defaults [CORP, LAB] search CORP.
    if (domain == null) {
      if (defaultDomains.isEmpty()) {
        searchDomain = "*";
      } else {
        searchDomain = defaultDomains.getFirst();
      }
    } else {
      // A domain sent by the client is rejected only when default-domains-only is set, the default
      // list is non-empty, and the list lacks the domain, compared ignoring case; an empty list
      // accepts every domain even with the flag on.
      if (kerb.getDefaultDomainsOnly() &&
              !defaultDomains.isEmpty() &&
              !StringUtil.containsIgnoreCase(defaultDomains, domain)) {
        Debug.auth.println("KerberosLogin: " + domain + " is not one of the eligible domains. [INVALID]");
        throw new MessageException("Sorry, but accounts from the " + domain + " domain are not permitted.");
      } else {
        searchDomain = domain;
      }
    }

    LdapConfig ldapConfig = type.getLdapConfig();
    String filterExpr = ldapConfig.getLoginSearch();
    // The configured login search filter receives the user name and the chosen search domain as
    // arguments named username and domain.
    List<LdapQueryFilterArgument> filterArgs = ImmutableList.of(
        new SimplestLdapQueryFilterArgument("username", userName),
        new SimplestLdapQueryFilterArgument("domain",   searchDomain));

    LdapAttributes ldapAttrs = type.getLdapConnector().findAttributesSingle(
        filterExpr, filterArgs, ldapConfig.getActiveDirectoryAttributes(), userName);
    if (ldapAttrs == null) {
      Debug.auth.println("KerberosLogin: username=", userName, " not found, using Visitor");
      return ResolvedUserWithPrincipal.visitor();
    }

    Debug.auth.println("KerberosLogin: username=", userName, " domain=", searchDomain, " -> ", ldapAttrs.getDistinguishedName());
    // find the principal for the given LDAP attributes
    Principal principal = type.getPrincipalForAttributes(ldapAttrs);
    // if it's not valid then abort
    if (principal == null || !principal.isValid()) {
      throw new ConfigurationException("No user security principal could be identified for the user name '" + userName + "'.");
    }
    // find the (Traction) user of this principal
    User tractionUser = principal.getTractionUser();
    // we have a named Traction account, but the user name doesn't match
    if (tractionUser != null
        && tractionUser.isNamedAccount()
        && !Objects.equals(userName, tractionUser.getName())) {
      // create (switch to) a new login for the user name of the Traction account
      Debug.auth.println("KerberosLogin: changing local login username from ", userName, " to match TeamPage account user name ", tractionUser.getName());
      // When the principal belongs to a named account whose name differs from the Kerberos user
      // name, the login takes the account's name; for example, Kerberos user user1 mapped to an
      // account named account1 logs in as account1.
      userName = tractionUser.getName();
    }

    return new ResolvedUserWithPrincipal(userName, principal);
  }

  /**
   * Resolves the user against the principal type the configuration picks for this directory;
   * negToken and negTokenTarg are not read. The login is stamped with the current time and given a
   * duration of -100.
   */
  public static KerberosLogin createInstance(UserDirectory directory,
                                             TractionRequest req,
                                             KerberosConfig kerb,
                                             NegTokenInit negToken,
                                             KerberosDetails krbDetails,
                                             NegTokenTarg negTokenTarg)
  {
    ResolvedUserWithPrincipal userWithPrincipal =
      resolveUserWithPrincipal(kerb, kerb.getPrincipalType(directory), krbDetails);
    return new KerberosLogin(userWithPrincipal.getUserName(), userWithPrincipal.getPrincipal(),
                             req.getClientCertificate(),
                             new Date(), -100L);
  }

  /**
   * Used by Key.createLogin, which fills the fields afterwards through copyTo.
   */
  protected KerberosLogin()
  {
    super();
  }

  private KerberosLogin(String username, Principal principal,
                        ClientCertificate certificate,
                        Date lastAuthenticated,
                        long duration)
  {
    super(username, principal, certificate, lastAuthenticated, duration);
  }

  @Override
  public char[] getPassword()
  {
    // A new empty array is returned on each call, since these logins carry no password.
    return new char[0];
  }

  @Override
  public String getToken()
  {
    return null;
  }

  @Override
  public LoginKey<KerberosLogin> getLoginKey()
  {
    return new Key(this);
  }

  /**
   * Returning true asks that a login restored from a session be checked again rather than used as
   * stored.
   */
  @Override
  public boolean mustRevalidateWhenLoadedFromSession()
  {
    return true;
  }
}
