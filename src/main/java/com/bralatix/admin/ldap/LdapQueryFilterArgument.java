package com.bralatix.admin.ldap;

/**
 * A named argument of an LDAP query filter.  This and its
 * implementations allow LDAP queries to store those arguments in a
 * type-safe way.
 */
public interface LdapQueryFilterArgument
{
    /**
     * The name the argument is bound to in the filter expression.
     */
    public String getName();

    public Object getValue();
}
