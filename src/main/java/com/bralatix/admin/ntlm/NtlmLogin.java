/*
 * Resolves a login's user name and security principal from NTLM credentials, and carries the
 * credential along with the login. The credential comes either from the protocol handshake
 * (createInstance) or is built from a user name and password login (getLogin).
 * resolveUserWithPrincipal reads only the first credential of its collection. Unless a principal
 * is already known, it looks the user up through the Active Directory LDAP connector configured in
 * NtlmConfig. The private constructor stores a single NtlmPasswordAuthentication in the ntlm
 * field, which getPassword, getNtlm and Key read. Revalidation copies and reset leave that field
 * null.
 */
package com.bralatix.admin.ntlm;

import com.google.common.collect.ImmutableList;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConfig;
import com.bralatix.admin.ldap.LdapQueryFilterArgument;
import com.bralatix.admin.ldap.SimplestLdapQueryFilterArgument;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractLogin;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginKey;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.RevalidatingLogin;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.SequencedCollection;

import jcifs.smb1.smb1.NtlmPasswordAuthentication;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.ActiveDirectoryType;

public class NtlmLogin extends RevalidatingLogin<NtlmLogin> {
  /**
   * The key shares the login's credential reference, so a login rebuilt from it gets the same
   * NtlmPasswordAuthentication object.
   */
  static final class Key extends AbstractLogin.AbstractLoginKey<NtlmLogin> {
    private static final long serialVersionUID = 4597684177544872427L;
    /**
     * Being transient, this field is not written by Java serialization, so a deserialized key has
     * no credential and createLogin returns null.
     */
    private transient NtlmPasswordAuthentication ntlm;

    public Key(NtlmLogin login) {
      super(login);
      this.ntlm = login.ntlm;
    }

    @Override
    protected NtlmLogin createLogin() {
      // With no credential there is nothing to authenticate with, so null tells the caller the key
      // cannot recreate a login.
      if (ntlm == null) return null;

      NtlmLogin login = new NtlmLogin();
      copyTo(login);
      return login;
    }

    @Override
    protected void copyTo(NtlmLogin login) {
      super.copyTo(login);
      login.ntlm = this.ntlm;
    }
  }

  /**
   * Only the first credential is used. The "Visitor" name returns before a known principal is
   * considered. The domain check and the directory query happen only when no principal is known.
   */
  public static AbstractLogin.ResolvedUserWithPrincipal resolveUserWithPrincipal(
      final NtlmConfig ntlmConf,
      final Principal knownPrincipal,
      final SequencedCollection<NtlmPasswordAuthentication> ntlm) {

    if (ntlm.isEmpty())
      // No user specified means the visitor user.
      return AbstractLogin.ResolvedUserWithPrincipal.visitor();

    final NtlmPasswordAuthentication first = ntlm.getFirst();
    String userName = first.getUsername();
    String searchDomain = first.getDomain();

    // For example, a blank domain with default domains {"CORP", "LAB"} searches "CORP". A blank
    // domain with no default domains searches "*".
    if (StringUtils.isBlank(searchDomain)) {
      final String[] defaultDomains = ntlmConf.getDefaultDomains();
      if (ArrayUtils.isNotEmpty(defaultDomains)) {
        // I have no idea what to do when there is more than one.
        searchDomain = defaultDomains[0];
      }
      if (StringUtils.isBlank(searchDomain))
        // This is probably a bad idea... but we have nothing better to query on.
        searchDomain = "*";
    }

    // The comparison is case-sensitive, so "visitor" goes on to the normal lookup.
    if ("Visitor".equals(userName))
      // A Visitor user with no principal
      return AbstractLogin.ResolvedUserWithPrincipal.visitor();

    // A known principal skips the LDAP query and the default-domain check entirely.
    if (knownPrincipal != null)
      // The caller already knows the principal
      return new AbstractLogin.ResolvedUserWithPrincipal(userName, knownPrincipal);

    final ActiveDirectoryType adType = ntlmConf.getPrincipalType();
    final LdapConfig ldapConfig = adType.getLdapConfig();
    // Runs before the query, so a disallowed domain throws MessageException without touching the
    // directory.
    checkSearchDomainX(ntlmConf, searchDomain);
    final String filterExpr = ldapConfig.getLoginSearch();
    final List<LdapQueryFilterArgument> filterArgs = ImmutableList.of(
        new SimplestLdapQueryFilterArgument("username", userName),
        new SimplestLdapQueryFilterArgument("domain", searchDomain));
    // The login search filter from the LDAP configuration is filled with the "username" and
    // "domain" arguments. A null result means no matching entry.
    final LdapAttributes ldapAttrs = adType.getLdapConnector().findAttributesSingle(filterExpr, filterArgs, ldapConfig.getActiveDirectoryAttributes(), userName);
    if (ldapAttrs == null) {
      // This original username was not found in AD at any searched domain.
      Debug.auth.println("NtlmLogin: username=", userName, " not found, using Visitor");
      return AbstractLogin.ResolvedUserWithPrincipal.visitor();
    }

    Debug.auth.println("NtlmLogin: username=", userName, " domain=", searchDomain, " -> ", ldapAttrs.getDistinguishedName());
    Principal principal = adType.getPrincipalForAttributes(ldapAttrs);

    // A user found in the directory but without a valid principal is treated as a configuration
    // error, unlike a user who is not found, who becomes the visitor.
    if (principal == null || ! principal.isValid())
      throw new ConfigurationException("No user security principal could be identified for the user name '" + userName + "'.");

    final User tractionUser = principal.getTractionUser();
    // Use the TeamPage account's user name as the login user name when they differ.
    if (tractionUser != null && tractionUser.isNamedAccount()) {
      final String tractionUserName = tractionUser.getName();
      // Objects.equals is case-sensitive, so a login as "jdoe" whose account is named "JDoe" is
      // renamed to "JDoe".
      if (! Objects.equals(userName, tractionUserName)) {
        Debug.auth.println("NtlmLogin: changing local login username from ", userName, " to match TeamPage account user name ", tractionUserName);
        userName = tractionUser.getName();
      }
    }

    return new AbstractLogin.ResolvedUserWithPrincipal(userName, principal);
  }

  /**
   * Does nothing unless only default domains are allowed. Otherwise the domain must equal a
   * default domain, ignoring case, or a MessageException is thrown. A "*" fallback
   * domain therefore always fails when there are no default domains.
   */
  protected final static void checkSearchDomainX(NtlmConfig ntlmConf, String searchDomain) {
    if (! ntlmConf.getDefaultDomainsOnly()) return;

    final String[] defaultDomains = ntlmConf.getDefaultDomains();
    // A null searchDomain never matches.
    final boolean matchesDefaultDomain =
        defaultDomains != null && searchDomain != null && isDefaultDomain(searchDomain, defaultDomains);

    if (matchesDefaultDomain) {
      Debug.auth.println("NtlmLogin: " + searchDomain + " matches one of the default domains. [OK]");
    } else {
      Debug.auth.println("NtlmLogin: " + searchDomain + " is not one of the default domains. [INVALID]");
      throw new MessageException("Sorry, but accounts from the " + searchDomain + " domain are not permitted.");
    }
  }

  /**
   * Wraps the one credential in a singleton list, stamps the current time as the last
   * authentication and keeps the credential on the new login.
   */
  public static NtlmLogin createInstance(final NtlmConfig ntlmConf, final ClientCertificate certificate, final NtlmPasswordAuthentication ntlm, final Principal knownPrincipal, long loginDuration) {
    final AbstractLogin.ResolvedUserWithPrincipal resolved = resolveUserWithPrincipal(ntlmConf, knownPrincipal, Collections.singletonList(ntlm));
    return new NtlmLogin(resolved.getUserName(), resolved.getPrincipal(), certificate, new Date(), loginDuration, ntlm);
  }

  /**
   * Returns the given login unchanged if it already is an NTLM login. Otherwise NTLM credentials are built
   * from its user name and password, using the domain given as "DOMAIN\\user" or else each of the default
   * domains, and the user and principal are resolved from them.
   */
  public static NtlmLogin getLogin(final NtlmConfig ntlmConf, final ActiveDirectoryType type, final TractionRequest req, final Login<?> login) {
    if (login instanceof NtlmLogin) {
      final NtlmLogin ntlm = (NtlmLogin) login;
      Debug.auth.println("NtlmLogin.getLogin: returning login ", ntlm);
      return ntlm;
    }
    Debug.auth.println("NtlmLogin.getLogin: simulating login for ", login.getUsername(), " (", login.getPrincipal(), ")");
    final String[] defaultDomains = ntlmConf.getDefaultDomains();
    String username = login.getUsername();
    // For example, "CORP\jdoe" splits into domain "CORP" and user "jdoe". A name without a
    // backslash takes the default-domain branch.
    final int separatorIndex = username.indexOf('\\');

    final List<NtlmPasswordAuthentication> ntlmAuths;
    if (separatorIndex != -1) {
      String domain = username.substring(0, separatorIndex);
      username = username.substring(separatorIndex + 1);

      // Strip the domain from the login when it is one of the default domains.
      if (isDefaultDomain(domain, defaultDomains))
        login.setUsername(username);

      // A repeated prefix such as "CORP\CORP\jdoe" is reduced to "jdoe" here. A null password
      // becomes the empty string.
      ntlmAuths = Collections.singletonList(new NtlmPasswordAuthentication(domain, removeDomainFromUsername(username, domain), StringUtils.defaultString(login.getPasswordAsString())));
    } else {
      // One credential is built per default domain, in configured order, but only the first is
      // resolved and kept. With zero default domains the list is empty and the result is the
      // visitor.
      ntlmAuths = new ArrayList<NtlmPasswordAuthentication>(defaultDomains.length);
      for (String defaultDomain : defaultDomains)
        ntlmAuths.add(new NtlmPasswordAuthentication(defaultDomain, removeDomainFromUsername(username, defaultDomain), StringUtils.defaultString(login.getPasswordAsString())));
    }

    // Passing the incoming login's principal means a login that already has one skips the
    // directory lookup.
    final AbstractLogin.ResolvedUserWithPrincipal resolved = resolveUserWithPrincipal(ntlmConf, login.getPrincipal(), ntlmAuths);
    // The first set of credentials is kept for the authenticator to check; no last-authenticated date is stored.
    return new NtlmLogin(resolved.getUserName(), resolved.getPrincipal(), login.getClientCertificate(), null, -99l,
        ntlmAuths.isEmpty() ? null : ntlmAuths.getFirst());
  }

  /**
   * Removes one leading "domain\" prefix. The match is case-sensitive, so "corp\jdoe" with domain
   * "CORP" is returned unchanged.
   */
  private final static String removeDomainFromUsername(String userName, String domain) {
    if (userName != null && domain != null
        && userName.startsWith(domain + "\\")) {
      final String newname = userName.substring(domain.length() + 1);
      Debug.auth.println("Testing login using " + newname + " instead of " + userName);
      return newname;
    }
    return userName;
  }

  /**
   * Matching ignores case, so "corp" matches a configured "CORP".
   */
  private final static boolean isDefaultDomain(String domain, String[] defaultDomains) {
    for (String defaultDomain : defaultDomains)
      if (domain.equalsIgnoreCase(defaultDomain))
        return true;
    return false;
  }

  /**
   * The credential kept for this login; null for revalidation copies, after reset, or when
   * getLogin had no default domains.
   */
  private       NtlmPasswordAuthentication ntlm;

  protected NtlmLogin() {
  }

  private NtlmLogin(String username, Principal principal, ClientCertificate certificate, Date lastAuthenticated) {
    // Leaves the credential null. Used by createCopyForRevalidation.
    this(username, principal, certificate, lastAuthenticated, -99l, null);
  }
  private NtlmLogin(String username, Principal principal, ClientCertificate certificate, Date lastAuthenticated, long duration, NtlmPasswordAuthentication ntlm) {
    super(username, principal, certificate, lastAuthenticated, duration);
    this.ntlm = ntlm;
  }

  @Override
  public char[] getPassword() {
    // The password comes only from the stored credential, so a login without one reports no
    // password.
    if (ntlm == null)
      return null;
    final String pw = ntlm.getPassword();
    if (pw == null)
      return null;
    return pw.toCharArray();
  }

  @Override
  public String toString() {
    // Shows only the principal, not the user name or credentials.
    return String.valueOf(principal);
  }

  @Override
  public LoginKey<NtlmLogin> getLoginKey() {
    return new Key(this);
  }

  @Override
  protected NtlmLogin createCopyForRevalidation(TractionRequest req) {
    // Keeps the user, principal and last-authenticated date, takes the certificate from the
    // current request, and drops the credential.
    return new NtlmLogin(getUsername(), getPrincipal(), req.getClientCertificate(), getLastAuthenticated());
  }

  /**
   * Yields zero or one credential.
   */
  public Iterable<NtlmPasswordAuthentication> getNtlm() {
    if (ntlm == null)
      return Collections.emptyList();

    return Collections.singletonList(ntlm);
  }

  public void reset() {
    // Afterwards getPassword returns null, getNtlm is empty, and keys created from this login
    // cannot recreate it.
    ntlm = null;
  }
}
