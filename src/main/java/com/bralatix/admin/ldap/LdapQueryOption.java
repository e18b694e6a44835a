package com.bralatix.admin.ldap;

/**
 * Options for LDAP queries.
 */
public enum LdapQueryOption
{
    /**
     * Still write the failure to the debug log but do not display it
     * in the UI.
     */
    FAIL_SILENTLY,
    /**
     * Provide details to the UI.
     */
    INCLUDE_FAILURE_DETAILS;
}
