/*
 * Resolves group membership for a directory principal in both directions through the type's LDAP
 * connector. loadLdapMembers reads the member-URL and member-DN attributes of this entry. It
 * expands each dynamic URL by running a search and each static DN directly, adds every new
 * principal to the caller's collection, and optionally recurses into it. getLdapMemberOf reads the
 * memberOf attribute once and caches the groups under the object lock, and isLdapMemberOf answers
 * from that cache. Preload and refresh run one of the two lookups depending on the configured
 * search mode, then call the subclass hook onPreLoad and stamp lastRefreshed.
 */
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

/**
 * Principal implementation for LDAP principals.
 */
public abstract class LdapPrincipal extends AbstractLdapPrincipal
{
    /**
     * Stays null until the first getLdapMemberOf call and then holds only the groups named
     * directly in this entry's memberOf attribute; nested groups reached by recursion go into the
     * caller's collection and into each group's own set.
     */
    private HashSet<LdapPrincipal> memberOfGroups = null;
    /**
     * Volatile so getLastRefreshed can read the time written by the preload thread without taking
     * the lock; null means no preload has completed yet.
     */
    private volatile Date lastRefreshed;

    public LdapPrincipal(LdapType ldapType, String id, Principal_.ObjectTypeImpl objectType, String encoding)
    {
        super(ldapType, id, objectType, encoding);
    }

    /**
     * LdapDN turns the DN into a principal encoding, which Principal_.create resolves in the
     * type's user directory; no attributes are attached, and the cast requires the directory to
     * return an LdapPrincipal.
     */
    public static final LdapPrincipal fromDistinguishedName(LdapType ldapType, String dn)
    {
        return (LdapPrincipal) Principal_.create(ldapType.getUserDirectory(), new LdapDN(ldapType, dn).getPrincipalEncoding());
    }

    public static final LdapPrincipal fromLdapAttributes(LdapType ldapType, LdapAttributes attrs)
    {
        // Attaches the attributes already returned by the search, so the new principal starts with
        // them set.
        LdapPrincipal ret = (LdapPrincipal) Principal_.create(ldapType.getUserDirectory(), new LdapDN(ldapType, attrs).getPrincipalEncoding());
        ret.setAttributes(attrs);
        return ret;
    }

    protected final boolean searchNestedGroups()
    {
        return getType().getLdapConfig().getSearchNestedGroups();
    }

    /**
     * This implementation obtains members by looking for the members
     * (configurable) and member URL (configurable) attributes of this
     * principal.
     */
    protected final void loadLdapMembers(
            Collection<? super Principal> fill,
            boolean recurse)
    {
        // The token returned here is handed to timedEnd at the end of the method so the debug log
        // records the elapsed time.
        long start = Debug.extidentity.timedStart("LdapPrincipal.getLdapMembers [" + getEncoding() + "]");
        LdapType ldapType = getType();
        String membersKey = ldapType.getLdapConfig().getMembersKey();
        String memberUrlKey = ldapType.getLdapConfig().getMemberUrlKey();
        String[] attributes = new String[] { membersKey, memberUrlKey };
        LdapConnector ldap = ldapType.getLdapConnector();
        // Both membership attributes are fetched in one request, and the two loops below read from
        // this single result.
        LdapAttributes attrs = ldap.getAttributesOf(getDistinguishedName(), attributes, EnumSet.noneOf(LdapQueryOption.class));
        int uniqueMember = 0;
        int foundMemberUrls = 0;
        // Dynamic members come first: each member URL is parsed into a search and run, and
        // FAIL_SILENTLY keeps a failing search out of the UI while still logging it.
        for(String memberUrlSpec : SimpleProperties.loadList(attrs, memberUrlKey))
        {
            ++foundMemberUrls;
            LdapMemberURL url = LdapMemberURL.createInstance(ldapType.getLdapConfig(), memberUrlSpec);
            LdapAttributes[] results;
            try (Resource runningTimer = startRetrievalTimer(Meter.extIdentityRetrieveMembers))
            {
                results = ldap.getDynamicGroupMembers(url, ldapType.getLdapConfig().getAttributesForGroupMembers(), EnumSet.of(LdapQueryOption.FAIL_SILENTLY));
            }
            for(LdapAttributes result : results)
            {
                LdapPrincipal member = fromLdapAttributes(ldapType, result);
                // Each principal is added before recursing, so cycles end: if A lists B and B
                // lists A, A adds B and recurses into B, B adds A and recurses into A, and A then
                // finds B already present and stops.
                if(!fill.contains(member) && !this.equals(member))
                {
                    fill.add(member);
                    ++uniqueMember;
                    if(recurse) member.loadLdapMembers(fill, true);
                }
            }
        }
        int foundMemberDns = 0;
        // Static members are resolved by DN alone, with no search per member, and pass through the
        // same duplicate and self check as the dynamic ones.
        for(String memberDn : SimpleProperties.loadList(attrs, membersKey))
        {
            ++foundMemberDns;
            LdapPrincipal member = fromDistinguishedName(ldapType, memberDn);
            if(!fill.contains(member) && !this.equals(member))
            {
                fill.add(member);
                ++uniqueMember;
                if(recurse) member.loadLdapMembers(fill, true);
            }
        }
        // A summary line is written whenever any member URL was found, but for static members
        // alone only when extidentity debugging is enabled.
        if(
            foundMemberUrls > 0 ||
            (foundMemberDns > 0 && Debug.extidentity.enabled()))
        {
            Debug.extidentity.println(
                getEncoding() +
                " contains " +
                foundMemberUrls +
                " " + memberUrlKey + " attributes and " +
                foundMemberDns +
                " " + membersKey + " attributes for " +
                uniqueMember + " total members.");
        }
        Debug.extidentity.timedEnd(start);
    }

    @Override
    protected synchronized void getLdapMemberOf(Collection<? super Principal> memberOf)
    {
        // The directory is queried only on the first call; later calls copy the cached set without
        // another request.
        if(memberOfGroups == null)
        {
            memberOfGroups = new HashSet<>();
            LdapType ldapType = getType();
            String memberOfKey = ldapType.getLdapConfig().getMemberOfKey();
            LdapConnector ldap = ldapType.getLdapConnector();
            LdapAttributes attrs;
            try (Resource runningTimer = startRetrievalTimer(Meter.extIdentityRetrieveMemberOf))
            {
                attrs = ldap.getAttributesOf(getDistinguishedName(), new String[] { memberOfKey } , EnumSet.noneOf(LdapQueryOption.class));
            }
            for(String groupDn : SimpleProperties.loadList(attrs, memberOfKey))
            {
                LdapPrincipal group = fromDistinguishedName(ldapType, groupDn);

                if (!memberOfGroups.contains(group))
                {
                    memberOfGroups.add(group);
                    
                    // With nested search on, the group's own memberOf is loaded as well, adding
                    // its groups to the caller's collection (when not null) and caching them in
                    // that group.
                    if (ldapType.getLdapConfig().getSearchNestedGroups())
                    {
                        // TODO: cycle protection?  Maybe.
                        group.getLdapMemberOf(memberOf);
                    }
                }
            }
        }
        
        // A null collection is allowed so callers can fill the cache without collecting results.
        if (memberOf != null)
        {
            memberOf.addAll(memberOfGroups);
        }
    }

    @Override
    protected synchronized boolean isLdapMemberOf(LdapPrincipal group)
    {
        if (memberOfGroups == null)
        {
            // Passing null loads the cache only.
            getLdapMemberOf(null);   // just to initialize the memberOfGroups set
        }
        return memberOfGroups.contains(group);
    }

    @Override
    public void getMemberOf(
            Context cx,
            Collection<? super Principal> memberOf)
    {
        super.getMemberOf(cx, memberOf);

        // Superclass memberships are always added; directory groups only when the principal is
        // visible in this context.
        if(isVisible(cx)) getLdapMemberOf(memberOf);
    }

    /** {@inheritDoc} */
    @Override
    public void getDetails(
            Context cx,
            Map<String,String> detailMap)
    {
        super.getDetails(cx, detailMap);
        // The DN is shown only to the principal's own user or when the admin check passes.
        if(
            cx.getUser().equals(getTractionUser()) ||
            cx.getSecurityManager().checkAdminQ(null))
        {
            // A space is added after each comma for display, so "cn=a,ou=b" becomes "cn=a, ou=b".
            detailMap.put(
                    i18n.core("acladmin_display_distinguished_name_label"),
                    StringUtil.findReplace(getDistinguishedName(), ",", ", "));
        }
    }

    @Override
    protected final void doPreload(PrincipalCacheFiller.Tracker tracker)
    {
        // 1 selects the memberOf search
        if(getType().getLdapConfig().getGroupMembershipSearch() == 1)
        {
            // Null collections here only warm the membership caches; no results are gathered.
            getLdapMemberOf(null);
        }
        else
        {
            getLdapMembers(null);
        }
        onPreLoad();
        // Stamped only after the hook returns, so an exception in loading or in onPreLoad leaves
        // the previous time in place.
        lastRefreshed = new Date();
    }

    @Override
    protected final void doRefresh(PrincipalCacheFiller.Tracker tracker)
    {
        // Refresh repeats the full preload, including the subclass hook and the new timestamp.
        doPreload(tracker);
    }

    @Override
    public final Date getLastRefreshed()
    {
        // Callers never get null; before the first preload they see Principal.NEVER_REFRESHED.
        return ObjectUtils.defaultIfNull(lastRefreshed, Principal.NEVER_REFRESHED);
    }

    /**
     * Called on every preload and refresh after membership has been loaded and before
     * lastRefreshed is set.
     */
    protected abstract void onPreLoad();
}
