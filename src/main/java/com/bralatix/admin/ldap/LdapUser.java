/*
 * Models an LDAP user whose account name, distinguished name, common name, full name and e-mail
 * addresses are filled lazily from the directory. The constructor stores the name as a DN
 * (deriving the common name) when it contains '=', otherwise as the account name. Getters call
 * getUserDetailsFromLdap when their field is still missing; it reads the entry by DN if known,
 * else searches by account name, and setAttributesFromLookup stores the result and the validity
 * state. Once an entry is marked invalid, the e-mail and DN getters stop querying. Users hold no
 * members, so the membership methods return nothing or false.
 */
package com.bralatix.admin.ldap;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.Principal_;

public class LdapUser extends LdapPrincipal {
  /** Creates an LDAP user instance from an UID (aka account name). */
  public static AbstractLdapPrincipal fromUID(UserDirectory directory, String uid) {
    // The encoding is the fixed "ldap:u:" prefix followed by the uid; Principal_.create decides
    // which instance comes back.
    return (AbstractLdapPrincipal) Principal_.create(directory, "ldap:u:" + uid);
  }

  public static Principal fromUID(UserDirectory directory, String uid, LdapAttributes attrs) {
    Principal ret = fromUID(directory, uid);
    // Attributes are applied only when the created principal is an LDAP principal; other types are
    // returned unchanged.
    if (ret instanceof LdapPrincipal) {
      ((LdapPrincipal) ret).setAttributes(attrs);
    }
    Debug.lookup.println("LdapUser.fromUID: ret=", ret);
    if (ret != null) {
      Debug.lookup.println("LdapUser.fromUID: ret class=", ret.getClass().getName());
    }
    return ret;
  }

  // =================================================================================
  // Members
  // =================================================================================
  /**
   * Protected constructor. To create user principals, use {@link #fromDistinguishedName} or {@link
   * #fromUID}.
   */
  protected LdapUser(LdapType extld, String name, String canonicalForm) {
    super(extld, name, Principal_.StandardObjectTypeImpl.USER, canonicalForm);

    // Any name containing '=' is taken as a DN and its common name derived; otherwise it is kept
    // as the account name.
    if (isDN(name)) {
      distinguishedName = name;
      cn = dn2cn(name);
    } else {
      accountName = name;
    }
  }
  
  @Override
  public String getName() {
    // getFullName may query LDAP. The account name is preferred over the common name; for example
    // account "user1" with full name "User One" gives "user1 (User One)", and with no full name
    // just "user1".
    String fn = getFullName();
    String sn = accountName;
    if( sn == null )
      sn = cn;
    return (fn != null) ? sn + " (" + fn + ")" : sn;
  }

  @Override
  public String getDefaultAccountName() {
    return (accountName != null) ? accountName : cn;
  }
  
  @Override
  public boolean isValid() {
    // State 0 triggers a lookup; if that lookup throws, the state stays 0, false is returned and
    // the next call queries again.
    if (isValid == 0) {
      getUserDetailsFromLdap();
    }
    return isValid == 1;
  }

  @Override
  public final boolean contains(Principal other, Set<Object> skip) {
    // A user contains only itself; the skip set is not consulted.
    return this.equals(other);
  }

  @Override
  public String getFullName() {
    // checkedFullName separates "never fetched" from "fetched but absent", since fullName is null
    // in both cases.
    if (!checkedFullName) {
      getUserDetailsFromLdap();
    }
    return fullName;
  }

  @Override
  public Set<String> getEmailAddressesImpl() {
    // mail stays null when the lookup did not request the e-mail attribute, so such calls query
    // LDAP again each time until the entry is marked invalid.
    if (mail == null && isValid != -1) {
      getUserDetailsFromLdap();
    }
    return mail;
  }

  @Override
  public String getDistinguishedName() {
    // For a user created by account name the DN is unknown until a lookup succeeds; an invalid
    // entry returns null without querying.
    if (distinguishedName == null && isValid != -1) {
      getUserDetailsFromLdap();
    }
    return distinguishedName;
  }

  // =================================================================================
  // Member Impl/Overrides
  // =================================================================================
  /** Overrides to not add details from the paired TractionUser. */
  @Override
  protected final void addUserProfileDetailsImpl(Context context, GetPutProperty rc, User_ user) {
    // do nothing
  }

  /** Users have no members. */
  @Override
  protected final void getMembersInternalImpl(Context context, Collection<? super Principal> results, boolean enforcePermissions) {
    // do nothing
  }

  /**
   * Users have no LDAP members, so nothing is added even when a collection is given.
   */
  @Override
  protected final void getLdapMembers(Collection<? super Principal> members) {
    // do nothing
  }

  @Override
  protected final boolean isLdapMember(Principal principal) {
    return false;
  }

  @Override
  public void setAttributes(LdapAttributes attrs) {
    // Only attributes that were requested overwrite fields, so a partial attribute set from a
    // group search does not blank values loaded earlier.
    LdapConfig lc = getLdapType().getLdapConfig();

    if( attrs.isRequested(lc.getFullNameKey()) ) {
      fullName = SimpleProperties.loadString(attrs, lc.getFullNameKey(), null);
      checkedFullName = true;
    }

    if( attrs.isRequested(lc.getAccountKey()) ) {
      accountName = SimpleProperties.loadString(attrs, lc.getAccountKey(), null);
    }

    if( attrs.isRequested(lc.getEmailKey()) ) {
      mail = SimpleProperties.loadSet(attrs, lc.getEmailKey());
    }

    // Unlike the fields above, the DN and common name are always overwritten, whatever was
    // requested.
    distinguishedName = attrs.getDistinguishedName(); // @todo verify that this works with relative DNs 
    cn = dn2cn(distinguishedName);
    Debug.lookup.println("LdapUser.setAttributes: dn=", distinguishedName, " cn=", cn);
  }

  protected final void getUserDetailsFromLdap() {
    try {
      LdapAttributes attrs;
      LdapType ldapType = getLdapType();
      String[] attributes = ldapType.getLdapConfig().getAttributesForUserDetails();

      Debug.lookup.println("ldap_user_details_sync: attributes=", attributes);
      // With a known DN the entry is read directly; otherwise the configured details search filter
      // is run with the account name as its argument and the encoding as context.
      if (distinguishedName != null) {
        // distinguishedName is in the canonical form. Do not use regular lookup.
        attrs = ldapType.getLdapConnector().getAttributesOf(
                                              distinguishedName,
                                              attributes,
                                              EnumSet.noneOf(LdapQueryOption.class));
        Debug.lookup.println("ldap_user_details_sync: based on dn, attrs=", attrs);
      } else {
        String filterExpr = ldapType.getLdapConfig().getDetailsSearch();
        Debug.lookup.println("ldap_user_details_sync: filterExpr=", filterExpr);
        attrs = ldapType.getLdapConnector().findAttributesSingle(
                                              filterExpr,
                                              ImmutableList.<LdapQueryFilterArgument>of(new SimplestLdapQueryFilterArgument("accountName", accountName)),
                                              attributes,
                                              getEncoding());
        Debug.lookup.println("ldap_user_details_sync: based on uid, attrs=", attrs);
      }

      // A null or invalid result marks the user invalid instead of leaving it unchecked.
      setAttributesFromLookup(attrs);
    } catch (Exception e) {
      // Errors are logged and swallowed without changing state, so later getters retry the lookup.
      Debug.logError(Debug.lookup, e, "Lookup failed");
    }
  }

  @Override
  protected void onPreLoad() {
    // A preload or refresh always queries LDAP again, even if details are already loaded.
    getUserDetailsFromLdap();
  }

  // =================================================================================
  // Misc Members
  // =================================================================================
  private final boolean isDN(String name) {
    // Only the presence of '=' is tested; the rest of the DN syntax is not validated.
    if (StringUtils.contains(name, '=')) {
      // The input name must be a DN because DN must contain '='. However the input name
      // may still have syntax error. Currently DN syntax check is not enforced.
      return true;
    }
    return false;
  }

  private final void setAttributesFromLookup(LdapAttributes attrs) {
    // On failure the full name counts as checked and mail is cleared, but a DN already known is
    // kept.
    if (attrs == null || !attrs.isValid()) {
      Debug.lookup.println("ldap_user_details_sync: attrs null:", attrs == null ? "true" : "false", " else not valid");
      checkedFullName = true;
      fullName = null;
      mail = null;
      isValid = -1;
    } else {
      Debug.lookup.println("ldap_user_details_sync: attrs valid, calling setAttributes");
      setAttributes(attrs);  // Convert from LdapAttributes type to plain string, list of strings
      // Validity is set after setAttributes, so a thrown error there leaves the user unchecked.
      isValid = 1;
      if (cn == null) {
        // Only figure out the common name if not already set in the above setAttributes call
        cn = dn2cn(distinguishedName);
      }
    }
  }

  // =================================================================================
  // Misc Members
  // =================================================================================
  private String /*annotated or in canonical form*/ accountName = null;
  /**
   * Stored in canonical form, so it can be passed straight to getAttributesOf.
   */
  private String /*in canonical form*/ distinguishedName = null;
  private String fullName = null;
  /**
   * null means not yet loaded; a loaded entry without addresses holds whatever loadSet returns.
   */
  private Set<String> mail = null;
  /**
   * Derived from the DN by dn2cn; getName and getDefaultAccountName fall back to it when no
   * account name is known.
   */
  private String cn = null;
  private boolean checkedFullName = false;
  /** -1, 0, or +1, meaning invalid/unchecked/valid, respectively. */
  private int isValid = 0;
}
