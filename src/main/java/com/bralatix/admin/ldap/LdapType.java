/*
 * Supplies the LDAP principal type for a user directory. It builds group, user and cache-wrapper
 * principals, and answers lookups by sending each query string to the connector and turning each
 * returned attribute set into a principal. lookup returns an empty set while the LDAP
 * configuration is invalid; otherwise it meters lookupsImpl, which uses lookupImpl to choose a
 * connector search by lookup type and attrsToPrincipal to convert each result, stopping once the
 * result limit is reached. E-mail resolution uses an exact-address search and accepts only a
 * single match.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.meter.Meter;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;

/** Representation of an External-LDAP-based principal type. */
public class LdapType extends AbstractLdapType {
  // =================================================================================
  // Constants
  // =================================================================================
  /** Short name for this external principal type. */
  public static final String NAME = "ldap";

  /** Returns the external LDAP-based principal type singleton. */
  public static final LdapType getInstance(UserDirectory userDirectory) {
    // The directory resolves the type registered under NAME, typed as this class.
    return userDirectory.getPrincipalType(NAME, LdapType.class);
  }

  // =================================================================================
  // Constructor
  // =================================================================================
  /** Creates the process's external-LDAP-based principal type via {@link UserDirectory}. */
  public LdapType(Configuration config, UserDirectory userDirectory) {
    // The LDAP settings come from LdapConfig.getInstanceNormal for the same directory that owns
    // this type.
    super(
        config,
        userDirectory,
        LdapConfig.getInstanceNormal(userDirectory));
  }

  // =================================================================================
  // Implemented Members
  // =================================================================================
  @Override
  protected LdapGroup createNormalPrincipalForGroup(
      Principal.ObjectType objectType, String name, String encoding) {
    // objectType is not passed on; the LdapGroup constructor fixes the object type itself.
    return new LdapGroup(this, name, encoding);
  }

  @Override
  protected LdapUser createNormalPrincipalForUser(
      Principal.ObjectType objectType, String name, String encoding) {
    // objectType is not passed on; the LdapUser constructor always uses the USER object type.
    return new LdapUser(this, name, encoding);
  }

  @Override
  public final CachedLdapPrincipal createCacheWrapperPrincipal(
      Principal.ObjectType objectType, String name, String encoding) {
    // Unlike the group and user factories, the cache wrapper keeps the requested objectType.
    return new CachedLdapPrincipal(this, name, objectType, encoding);
  }

  @Override
  public Set<Principal> lookup(
      Context context, Project activeProject, PrincipalType.LookupType type, Set<String> queries, LookupOptions options) {
    // This check runs before the null checks, so an invalid configuration returns an empty mutable
    // set even for null arguments.
    if (!ldap.isValid()) {
      return new HashSet<Principal>();
    }

    // Check parameters
    Objects.requireNonNull(context, "Context");
    Objects.requireNonNull(type, "LookupType");
    Objects.requireNonNull(queries, "queries");
    Objects.requireNonNull(options, "LookupOptions");

    // Ordering comes from the default comparator for these queries, and entries it rates equal
    // collapse into one, so a principal matched by two queries is listed once.
    Set<Principal> results = new TreeSet<Principal>(getDefaultLookupResultComparator(context, queries, options));

    // Meter the following call, which might be slow
    try (Resource runningTimer = startExtQueryIdentityTimer(Meter.extIdentityLookup, activeProject, type, queries, options)) {
      // try-with-resources stops the timer even when the lookup throws.
      lookupsImpl(type, queries, options, results);
    }

    return results;
  }

  @Override
  public final String getId(LdapAttributes attrs) {
    return attrs.getLdapName();
  }

  // =================================================================================
  // Misc Members
  // =================================================================================
  private final void lookupsImpl(
      PrincipalType.LookupType type, Set<String> queries, LookupOptions options, Set<Principal> results ) {
    for (String q : queries) {
      for (LdapAttributes attrs : lookupImpl(type, q, options)) {
        Principal p = attrsToPrincipal(type, attrs);
        // A null principal (a user entry with no account attribute) is skipped; when users must
        // have an account, users without a paired TractionUser are dropped, but groups always
        // pass.
        if ((p != null)
         && (!options.getUsersRequireTeampageAccount() || p.isGroup() || (p.getTractionUser() != null))) {
          results.add(p);
          // The limit applies across all queries: with maxResults 10 and 7 hits from the first
          // query, the second adds hits until the size reaches 10 and the remaining queries are
          // never searched. Size is checked after add, so a limit of 0 or less stops after the
          // first accepted principal.
          if (results.size() >= options.getMaxResults())
            return;
        }
      }
    }
  }

  private final LdapAttributes[] lookupImpl(PrincipalType.LookupType type, String q, LookupOptions options) {
    // GROUP searches groups; EMAIL also matches addresses only when the options allow it; every
    // other type is a plain user search.
    switch (type) {
      case GROUP:
        return connector.lookupGroup(q, ldap.getAttributesForLookup());
      case EMAIL:
        return (options.getEmailAddressLookupOkay())
            ? connector.lookupUserOrEmail(q, ldap.getAttributesForLookup())
            : connector.lookupUser(q, ldap.getAttributesForLookup());
      default:
        return connector.lookupUser(q, ldap.getAttributesForLookup());
    }
  }

  private final Principal attrsToPrincipal(PrincipalType.LookupType type, LdapAttributes a) {
    // Groups, and users when the configuration references users by DN, are built from the DN in
    // the attributes; otherwise the account attribute is needed.
    if (type.isGroup() || ldap.getReferenceUserByDN()) {
      return LdapPrincipal.fromLdapAttributes(this, a);
    }
    String uid = SimpleProperties.loadString(a, ldap.getAccountKey());
    if (uid == null) {
      return null;
    }
    return LdapUser.fromUID(directory, uid, a);
  }

  /** Returns the principal with exactly this e-mail address, or null unless there is exactly one. */
  @Override
  protected Principal findByEmailAddress(String email) {
    LdapAttributes[] la = connector.lookupExactEmail(email, ldap.getAttributesForLookup());
    // getLength treats a null array as 0, so zero or several matches both yield null and an
    // ambiguous address never picks one.
    if (ArrayUtils.getLength(la) == 1) {
      return LdapPrincipal.fromLdapAttributes(this, la[0]);
    }
    return null;
  }

  @Override
  protected Set<EmailCompletion> completeEmailAddressesImpl(Context context, String search, int maxResults, boolean includeInactive) {
    // The connector receives this type so it can build principals from its matches.
    return connector.completeEmailAddress(this, search, maxResults, includeInactive);
  }
}
