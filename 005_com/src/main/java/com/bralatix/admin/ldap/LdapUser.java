/*
 * LDAP user principal that fills its name, DN, full name and email addresses lazily. The
 * constructor takes the id as a DN when it contains '=' and as an account name otherwise. The
 * getters call getUserDetailsFromLdap when their value is missing; it reads the entry by DN or
 * searches by account name, then records success or failure in isValid. Results from searches
 * elsewhere reach the same fields through setAttributes. Users have no members, so the membership
 * hooks do nothing.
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

/**
 * An LDAP user.
 */
public class LdapUser extends LdapPrincipal
{
    public static AbstractLdapPrincipal fromUID(UserDirectory userDir, String uid)
    {
        // The encoding is "ldap:u:" followed by the UID, for example ldap:u:jdoe. The cast throws
        // ClassCastException if the directory creates something other than an
        // AbstractLdapPrincipal.
        return (AbstractLdapPrincipal) Principal_.create(userDir, "ldap:u:" + uid);
    }

    public static Principal fromUID(UserDirectory userDir, String uid, LdapAttributes attrs)
    {
        Principal ret = fromUID(userDir, uid);
        // Attributes are applied only when the created principal is an LdapPrincipal; otherwise
        // the principal is returned unchanged.
        if(ret instanceof LdapPrincipal) ((LdapPrincipal) ret).setAttributes(attrs);
        Debug.lookup.println("LdapUser.fromUID: ret=", ret);
        if(ret != null) Debug.lookup.println("LdapUser.fromUID: ret class=", ret.getClass().getName());
        return ret;
    }

    private String accountName = null;
    private String distinguishedName = null;
    private String fullName = null;
    private Set<String> mail = null;
    private String cn = null;
    /**
     * Set when the full-name attribute was among those requested, or when a lookup failed. While
     * it is false, getFullName triggers a lookup.
     */
    private boolean checkedFullName = false;
    // 0 = not looked up yet, 1 = lookup succeeded, -1 = lookup failed
    private int isValid = 0;

    protected LdapUser(LdapType type, String id, String principalEncoding)
    {
        super(type, id, Principal_.ObjectTypeImpl.USER, principalEncoding);
        // Example: cn=Jane,ou=People is stored as the DN, with cn derived by dn2cn, while jdoe is
        // stored as the account name.
        if(isDN(id))
        {
            this.distinguishedName = id;
            this.cn = dn2cn(id);
        }
        else
        {
            this.accountName = id;
        }
    }

    @Override
    public String getName()
    {
        String full = getFullName();
        String displayed = accountName;
        if(displayed == null) displayed = cn;
        // The account name is preferred over cn. For example, account jdoe with full name Jane Doe
        // shows jdoe (Jane Doe), and without a full name just jdoe. Calling getFullName may query
        // LDAP.
        return (full != null)? displayed + " (" + full + ")" : displayed;
    }

    @Override
    public String getDefaultAccountName()
    {
        return (accountName != null) ? accountName : cn;
    }

    @Override
    public boolean isValid()
    {
        if(isValid == 0) getUserDetailsFromLdap();
        return isValid == 1;
    }

    @Override
    public String getFullName()
    {
        if(!checkedFullName) getUserDetailsFromLdap();
        return fullName;
    }

    @Override
    public Set<String> getEmailAddressesImpl()
    {
        // After a failed lookup isValid is -1, so null is returned without querying again.
        if((mail == null) && (isValid != -1)) getUserDetailsFromLdap();
        return this.mail;
    }

    /**
     * Principal needs a reference to the distinguished name
     */
    @Override
    public String getDistinguishedName()
    {
        if((distinguishedName == null) && (isValid != -1))
        {
            getUserDetailsFromLdap();
        }

        return distinguishedName;
    }

    /**
     * Set our attributes from the raw LDAP attributes
     */
    @Override
    public void setAttributes(LdapAttributes attrs)
    {
        LdapConfig config = getType().getLdapConfig();
        // Each value is overwritten only when its attribute was requested, so a result with fewer
        // attributes leaves earlier values in place. The DN and cn are always replaced.
        if(attrs.isRequested(config.getFullNameKey()))
        {
            fullName = SimpleProperties.loadString(attrs, config.getFullNameKey(), null);
            checkedFullName = true;
        }
        if(attrs.isRequested(config.getAccountKey()))
        {
            accountName = SimpleProperties.loadString(attrs, config.getAccountKey(), null);
        }
        if(attrs.isRequested(config.getEmailKey()))
        {
            mail = SimpleProperties.loadSet(attrs, config.getEmailKey());
        }

        distinguishedName = attrs.getDistinguishedName();
        cn = dn2cn(distinguishedName);
        Debug.lookup.println("LdapUser.setAttributes: dn=", distinguishedName, " cn=", cn);
    }

    /**
     * Populate the user details (ie, fullname, email and dn) from LDAP using
     * either the user DN or UID.
     */
    protected final void getUserDetailsFromLdap()
    {
        try
        {
            LdapType ldapType = getType();
            String[] attributes = ldapType.getLdapConfig().getAttributesForUserDetails();

            Debug.lookup.println("ldap_user_details_sync: attributes=", attributes);

            LdapAttributes attrs;

            // have a DN? if so, use it...
            if(distinguishedName != null)
            {
                attrs = ldapType.getLdapConnector().getAttributesOf(distinguishedName, attributes, EnumSet.noneOf(LdapQueryOption.class));

                Debug.lookup.println("ldap_user_details_sync: based on dn, attrs=", attrs);
            }
            else
            {
                // use uid..
                String filterExpr = ldapType.getLdapConfig().getDetailsSearch();

                Debug.lookup.println("ldap_user_details_sync: filterExpr=", filterExpr);

                // Without a DN, the configured details filter is run with accountName as its named
                // argument, and the principal encoding is passed as the friendly user name.
                attrs = ldapType.getLdapConnector().findAttributesSingle(
                        filterExpr,
                        ImmutableList.of(new SimplestLdapQueryFilterArgument("accountName", accountName)),
                        attributes,
                        this.getEncoding());
                Debug.lookup.println("ldap_user_details_sync: based on uid, attrs=", attrs);
            }

            setAttributesFromLookup(attrs);
        }
        catch(Exception ex)
        {
            // A thrown exception is only logged and isValid keeps its prior value, so a user not
            // yet looked up (0) retries on the next getter call.
            Debug.logError(Debug.lookup, ex, "Lookup failed");
        }
    }

    @Override
    protected void onPreLoad()
    {
        // Preloading a user fetches its details eagerly.
        getUserDetailsFromLdap();
    }

    private final boolean isDN(String id)
    {
        // Any '=' counts, so an account name containing '=' is treated as a DN.
        if(StringUtils.contains(id, '=')) return true;
        else return false;
    }

    private final void setAttributesFromLookup(LdapAttributes attrs)
    {
        // A null or invalid result marks the user failed (-1) and clears full name and mail.
        // checkedFullName is set, so getFullName returns null without another lookup.
        if((attrs == null) || !attrs.isValid())
        {
            Debug.lookup.println("ldap_user_details_sync: attrs null:",
                    attrs == null ?  "true" : "false", " else not valid");
            checkedFullName = true;
            fullName = null;
            mail = null;
            // don't do normal lookups after a failed lookup
            isValid = -1;
        }
        else
        {
            Debug.lookup.println("ldap_user_details_sync: attrs valid, calling setAttributes");
            setAttributes(attrs);
            // successfully got attributes from lookup
            isValid = 1;
            if(cn == null) cn = dn2cn(distinguishedName);
        }
    }

    @Override
    protected final void addUserProfileDetailsImpl(
            Context ctx,
            GetPutProperty set,
            User_ user)
    {
        // do nothing
    }

    /**
     * Users have no members.
     */
    @Override
    protected final void getMembersInternalImpl(
            Context ctx,
            Collection<? super Principal> results,
            boolean enforcePermissionsQ)
    {
        // do nothing
    }

    /**
     * Users have no members.
     */
    @Override
    protected final void getLdapMembers(Collection<? super Principal> results)
    {
        // do nothing
    }

    /**
     * Users have no members.
     */
    @Override
    protected final boolean isLdapMember(Principal principal)
    {
        return false;
    }
}
