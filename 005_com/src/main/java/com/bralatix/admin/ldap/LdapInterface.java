/*
 * Declares the backend-neutral operations the LDAP code calls: installing an LdapConfig, two
 * password checks, filtered attribute searches that return many entries or one, reading one entry
 * or one attribute by range, and expanding an LdapMemberURL into member entries. Search methods
 * take a filter string with typed named arguments, an attribute list and LdapQueryOption flags.
 */
package com.bralatix.admin.ldap;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Implementation independent interface used to run LDAP queries while
 * respecting the {@link LdapConfig}.
 */
public interface LdapInterface
{
    /**
     * Implementations that keep no statistics inherit this and report the empty
     * LdapQueryStats.NONE.
     */
    default LdapQueryStats getQueryStats()
    {
        return LdapQueryStats.NONE;
    }

    public void setLdapConfig(LdapConfig ldapConfig);

    public void checkPasswordAsAdmin(String username, char[] password);

    public void checkPasswordAsUser(String fullyQualifiedUsername, char[] password);

    public LdapAttributes[] findAttributes(
            String filter,
            List<? extends LdapQueryFilterArgument> arguments,
            String[] attributeFilter,
            Set<LdapQueryOption> options,
            int maxCount);
    
    public LdapAttributes findAttributesSingle(
            String filter,
            List<? extends LdapQueryFilterArgument> arguments,
            String[] attributeFilter,
            String friendlyUserName,
            Set<LdapQueryOption> options);

    public void getAttributeByRange(
            String dn,
            String attr,
            Set<LdapQueryOption> options,
            Collection<Object> addResultTo);

    public LdapAttributes getAttributesOf(
            String dn,
            String[] attributes,
            Set<LdapQueryOption> options);

    public LdapAttributes[] getDynamicGroupMembers(
        LdapMemberURL memberUrl,
        String[] attributes,
        Set<LdapQueryOption> options);
}
