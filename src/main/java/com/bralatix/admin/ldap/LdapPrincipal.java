package com.bralatix.admin.ldap;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

import tsi.sdk.admin.principal.Principal_;

/** An ExternalPrincipal class that connects to LDAP for most user data. */
public abstract class LdapPrincipal extends AbstractLdapPrincipal {

  /**
   * name, objectType and canonicalForm are passed to the base class unchanged.
   */
  public LdapPrincipal(
      LdapType extld, String name, Principal_.StandardObjectTypeImpl objectType, String canonicalForm) {
    super(extld, name, objectType, canonicalForm);
  }

  /** Creates a principal from an LDAP distinguished name. */
  public static final LdapPrincipal fromDistinguishedName(LdapType ldapType, String dn) {
    return (LdapPrincipal)
        Principal_.create(
            ldapType.getUserDirectory(), new LdapDN(ldapType, dn).getPrincipalEncoding());
  }

  /**
   * Creates a principal from LDAP attributes.
   *
   * <p>If later operations (e.g., isMember) do not need to go to LDAP, this improves performance
   * significantly by allowing all the attributes to be retrieved at the same time as other queries,
   * such as group search.
   */
  public static final LdapPrincipal fromLdapAttributes(LdapType ldapType, LdapAttributes attrs) {
    // Attributes are stored right away so later member checks can use them without asking LDAP
    // again.
    LdapPrincipal ret =
        (LdapPrincipal)
            Principal_.create(
                ldapType.getUserDirectory(), new LdapDN(ldapType, attrs).getPrincipalEncoding());
    ret.setAttributes(attrs);
    return ret;
  }

  /** Whether to search nested/transitive groups or just explicit members. */
  protected final boolean searchNestedGroups() {
    return getLdapType().getLdapConfig().getSearchNestedGroups();
  }

  /**
   * Loads all LDAP members of this LDAP principal.
   *
   * <p>Derived classes should probably have something like:
   *
   * <pre>
   *    {@literal @}Override
   *     protected final void getLdapMembers(Collection<? super Principal> fill)
   *       { loadLdapMembers(fill, searchNestedGroups()); }
   * </pre>
   */
  @SuppressWarnings("javadoc")
  protected final void loadLdapMembers(Collection<? super Principal> fill, boolean recurse) {
    long start = Debug.extidentity.timedStart("LdapPrincipal.getLdapMembers [" + getEncoding() + "]");

    LdapType ldapType = getLdapType();
    String membersKey = ldapType.getLdapConfig().getMembersKey();
    String memberUrlKey = ldapType.getLdapConfig().getMemberUrlKey();
    String[] attributes = new String[] {membersKey, memberUrlKey};
    LdapConnector ldap = ldapType.getLdapConnector();
    LdapAttributes attrs =
        ldap.getAttributesOf(
            getDistinguishedName(), attributes, EnumSet.noneOf(LdapQueryOption.class));

    //
    // Handle dynamic groups, which are defined through LDAP URLs
    //
    int uniqueMember = 0;
    int foundMemberUrls = 0;
    // Dynamic groups are resolved first; each member URL becomes one search, and its results are
    // added before the static members are read.
    for (String memberUrlSpec : SimpleProperties.loadList(attrs, memberUrlKey)) {
      ++foundMemberUrls;

      LdapMemberURL url = LdapMemberURL.createInstance(ldapType.getLdapConfig(), memberUrlSpec);
      LdapAttributes[] results;

      // Meter the following call, which might be slow
      try (Resource runningTimer = startRetrievalTimer(Meter.extIdentityRetrieveMembers)) {
        results =
            ldap.getDynamicGroupMembers(
                url,
                ldapType.getLdapConfig().getAttributesForGroupMembers(),
                EnumSet.of(LdapQueryOption.FAIL_SILENTLY));
      }

      for (LdapAttributes result : results) {
        LdapPrincipal member = fromLdapAttributes(ldapType, result);
        // A principal already in fill is skipped, and so is this group itself, so a cycle of
        // nested groups ends instead of recursing forever.
        if (!fill.contains(member) && !equals(member)) {
          fill.add(member);
          ++uniqueMember;
          if (recurse) {
            member.loadLdapMembers(fill, true);
          }
        }
      }
    }

    //
    // Handle static groups, which are defined through distinguished names
    //
    int foundMemberDns = 0;
    for (String memberDn : SimpleProperties.loadList(attrs, membersKey)) {
      ++foundMemberDns;
      LdapPrincipal member = fromDistinguishedName(ldapType, memberDn);
      if (!fill.contains(member) && !equals(member)) {
        fill.add(member);
        ++uniqueMember;
        if (recurse) {
          member.loadLdapMembers(fill, true);
        }
      }
    }

    // Counts are printed whenever any member URL was found; static-only groups are printed only
    // when debug output is on.
    if (foundMemberUrls > 0 || (foundMemberDns > 0 && Debug.extidentity.enabled())) {
      Debug.extidentity.println(
          getEncoding()
              + " contains "
              + foundMemberUrls
              + " "
              + memberUrlKey
              + " attributes and "
              + foundMemberDns
              + " "
              + membersKey
              + " attributes for "
              + uniqueMember
              + " total members.");
    }

    Debug.extidentity.timedEnd(start);
  }

  /**
   * Returns the groups to which this LdapPrincipal belongs.
   *
   * @param memberOf is the output for the groups to which this object belongs; if null, caches
   *     contents of memberOfGroups
   */
  @Override
  protected synchronized void getLdapMemberOf(Collection<? super Principal> memberOf) {
    // Memberships are fetched from LDAP at most once per instance; later calls only copy the
    // cached set, so a refresh does not reread them while the set is non-null.
    if (memberOfGroups == null) {
      memberOfGroups = new HashSet<LdapPrincipal>();

      LdapType ldapType = getLdapType();
      String memberOfKey = ldapType.getLdapConfig().getMemberOfKey();
      LdapConnector ldap = ldapType.getLdapConnector();
      LdapAttributes attrs;

      // Meter the following call, which might be slow
      try (Resource runningTimer = startRetrievalTimer(Meter.extIdentityRetrieveMemberOf)) {
        attrs =
            ldap.getAttributesOf(
                getDistinguishedName(),
                new String[] {memberOfKey},
                EnumSet.noneOf(LdapQueryOption.class));
      }

      for (String groupDn : SimpleProperties.loadList(attrs, memberOfKey)) {
        LdapPrincipal group = fromDistinguishedName(ldapType, groupDn);
        // A group already in the set is not followed again, which stops loops among nested groups
        // from this principal's side.
        if (!memberOfGroups.contains(group)) {
          memberOfGroups.add(group);
          if (ldapType.getLdapConfig().getSearchNestedGroups()) {
            // The nested group is asked with the same output collection, so its parents go
            // straight to memberOf, not into this principal's own set, which holds direct groups
            // only.
            group.getLdapMemberOf(memberOf);
          }
        }
      }
    }
    if (memberOf != null) {
      for (LdapPrincipal group : memberOfGroups) {
        if (!memberOf.contains(group)) {
          memberOf.add(group);
          if (getLdapType().getLdapConfig().getSearchNestedGroups()) {
            group.getLdapMemberOf(memberOf);
          }
        }
      }
    }
  }

  /** Looks up whether this user is a direct member of the given group via LDAP. */
  @Override
  protected synchronized boolean isLdapMemberOf(LdapPrincipal group) {
    // Fills the cache without an output collection; the check below only sees direct groups, never
    // nested ones.
    if (memberOfGroups == null) {
      getLdapMemberOf(null);
    }
    return memberOfGroups.contains(group);
  }

  /**
   * Returns the groups to which this LdapPrincipal belongs.
   *
   * @param memberOf is the output for the groups to which this object belongs
   */
  @Override
  public void getMemberOf(Context context, Collection<? super Principal> memberOf) {
    super.getMemberOf(context, memberOf);

    // ensures that we do not return anything from LDAP, or affect the cache, if "this" is not
    // visible
    if (isVisible(context)) {
      getLdapMemberOf(memberOf);
    }
  }

  @Override
  public void getDetails(Context context, Map<String, String> map) {
    super.getDetails(context, map);

    // The distinguished name is shown only to the user paired with this principal, or to an
    // administrator.
    if (context.getUser().equals(getTractionUser())
        || context.getSecurityManager().checkAdminQ(null)) {

      map.put(
          i18n.core("acladmin_display_distinguished_name_label"),
          StringUtil.findReplace(getDistinguishedName(), ",", ", "));
    }
  }

  /** Pre-loads the LDAP group membership and the subclass-specific details of this principal. */
  @Override
  protected final void doPreload(PrincipalCacheFiller.Tracker tracker) {
    // A setting of 1 preloads upward through memberOf; any other value preloads downward through
    // the group's members.
    if (getLdapType().getLdapConfig().getGroupMembershipSearch() == 1) {
      getLdapMemberOf(null);
    } else {
      getLdapMembers(null);
    }

    onPreLoad();

    // Set last, so getLastRefreshed reports a time only after the whole preload has run.
    lastRefreshed = new Date();
  }

  protected abstract void onPreLoad();

  /** Overrides refresh, preloading the principal again. */
  @Override
  protected final void doRefresh(PrincipalCacheFiller.Tracker tracker) {
    doPreload(tracker);
  }

  @Override
  public final Date getLastRefreshed() {
    // Until the first preload, NEVER_REFRESHED is returned instead of null.
    return ObjectUtils.getIfNull(lastRefreshed, NEVER_REFRESHED);
  }

  // =================================================================================
  // Misc Members
  // =================================================================================
  /**
   * The groups to which this principal is a direct member of.
   *
   * <p>Will be non-null once {@link #getLdapMemberOf getLdapMemberOf} was called to retrieve the
   * groups from LDAP, or to check for membership in a {@link #isLdapMemberOf specific group}.
   */
  private HashSet<LdapPrincipal> memberOfGroups = null;

  /** When this principal was last preloaded from LDAP. */
  private volatile Date lastRefreshed;
}
