package com.bralatix.admin.ldap;

/**
 * A very simple LDAP query filter argument with a name given by the caller.
 */
public class SimplestLdapQueryFilterArgument extends AbstractStaticLdapQueryFilterArgument<Object>
	implements LdapQueryFilterArgument {

    private final String name;

    /**
     * The name is not checked; a null name is returned as given by getName.
     */
    public SimplestLdapQueryFilterArgument(String name, Object value) {
	super(value);
	this.name = name;
    }

    @Override
    public final String getName() {
	return name;
    }

}
