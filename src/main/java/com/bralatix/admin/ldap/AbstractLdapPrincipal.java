package com.bralatix.admin.ldap;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;

import java.util.Collection;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.sdk.admin.principal.Principal_;

public abstract class AbstractLdapPrincipal extends Principal_ implements HasLdapAttributes {

	/**
	 * The lazy group stops at the first comma after the cn value and drops optional quotes. For
	 * example, "CN=Jo Smith,OU=Staff" yields "Jo Smith". A cn that is the last component, with no
	 * comma after it, does not match.
	 */
	private static final Pattern CN = Pattern.compile("cn=\"?(.*?)\"?,", Pattern.CASE_INSENSITIVE);

	/**
	 * Get the principal's LDAP type.
	 *
	 * @return LDAP Type
	 */
	public final LdapType getLdapType() {
		// The cast holds only while the type passed to the constructor remains an LdapType.
		return (LdapType) this.type;
	}

	/**
	 * Get the principal's distinguished name.
	 *
	 * @return distinguished name
	 */
	public abstract String getDistinguishedName();

	/**
	 * Set the principal's LDAP attributes.
	 *
	 * @param attrs attrs
	 */
	public abstract void setAttributes(LdapAttributes attrs);

	/**
	 * Retrieve additional LDAP attributes.
	 *
	 * @param attributes attributes to retrieve
	 */
	@Override
	public final LdapAttributes getLdapAttributes(String[] attributes) {
		// Attributes are fetched anew by distinguished name with no query options, on every call.
		return getLdapType().getLdapConnector().getAttributesOf(this.getDistinguishedName(),
				attributes, EnumSet.noneOf(LdapQueryOption.class));
	}

	/**
	 * LDAP principals are backed by directory data.
	 *
	 * @return true
	 */
	@Override
	protected final boolean hasBackingData() {
		return true;
	}

	/**
	 * Overridden to allow publishing of this principal if this directory for is for use.
	 *
	 * @return true if this principal is for use; else false
	 */
	@Override
	protected final boolean isForUse() {
		// Publishing depends on the owning directory's status and not on this principal.
		return getType().getUserDirectory().isForUse();
	}

	/**
	 * Append LDAP directory members to the specified collection.
	 *
	 * @param members
	 *     the collection to which LDAP directory members should be appended
	 */
	protected abstract void getLdapMembers(Collection<? super Principal> members);

	/**
	 * Determine whether the specified principal is a member of this group,
	 * for purposes of LDAP group membership.
	 *
	 * @param principal
	 *     the principal to test
	 * @return
	 *     {@code true} if {@code principal} is an LDAP member
	 *     of this group; {@code false} otherwise
	 */
	protected abstract boolean isLdapMember(Principal principal);

	/**
	 * Append LDAP directory principals of which this principal is an LDAP member.
	 *
	 * @param memberOf
	 *     the collection to which the principals this principal is a member of
	 *     should be appended
	 */
	protected abstract void getLdapMemberOf(Collection<? super Principal> memberOf);

	/**
	 * Determine whether this principal is a member of the specified group,
	 * for purposes of LDAP group membership.
	 *
	 * @param group
	 *     the LDAP principal to test
	 * @return
	 *     {@code true} if this principal is an LDAP member of {@code group};
	 *     {@code false} otherwise
	 */
	 protected abstract boolean isLdapMemberOf(LdapPrincipal group);

	/**
	 * Get Traction members (children) for this group.
	 *
	 * @param context for permissions checking
	 * @param members the collection to append members to
	 * @param enforcePermissions whether to enforce permissions for each potential member
	 */
	@Override
	protected abstract void getMembersInternalImpl(Context context,
												   Collection<? super Principal> members,
												   boolean enforcePermissions);

	public AbstractLdapPrincipal(LdapType type, String id, ObjectTypeImpl objectType, String encoding) {
		super(type, id, objectType, encoding);
	}

	/*
	 * Public utility methods
	 */

	/**
	 * Extract Common Name from a principal's distinguished name.
	 *
	 * @param dn the dn to evaluate
	 * @return the cn or null if not parseable
	 */
	public static final String dn2cn(String dn) {
		String cn = null;
		Matcher m = CN.matcher(dn);
		// find() picks up the first cn= anywhere in the dn, not just a leading one; null is
		// returned when none matches.
		if (m.find()) {
			cn = m.group(1);
		}
		return cn;
	}
}
