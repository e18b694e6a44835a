/*
 * Represents an LDAP group whose id is its DN, and caches its members in a set that
 * loadLdapMembers fills on the first request. getLdapMembers is synchronized and is the only path
 * that fills that cache. A membership check either asks the candidate principal about its own
 * group membership or searches this cache, depending on the configured group membership search
 * mode.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.Principal;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import tsi.sdk.admin.principal.Principal_;

/**
 * I am a group representing a Group entry in an LDAP directory, identified by
 * its DN.  I load my members on first use and keep them in memory.
 */
public class LdapGroup extends LdapPrincipal {
	/**
	 * Null until the first getLdapMembers call; this class never clears it afterwards.
	 */
	private HashSet<Principal> groupMembers = null;

	private String cn = null;

	public LdapGroup(LdapType type, String id, String encoding) {
		super(type, id, Principal_.StandardObjectTypeImpl.GROUP, encoding);
	}

	@Override
	public void setAttributes(LdapAttributes attrs) {}

	@Override
	public String getDefaultAccountName() {
		return null;
	}

	@Override
	public String getName() {
		// The name is derived from the DN on first use and cached.
		if (cn == null) {
			cn = dn2cn(getDistinguishedName());
		}
		return cn;
	}

	@Override
	public String getDistinguishedName() {
		return getId();
	}

	@Override
	public boolean contains(Principal other, Set<Object> skip) {
		if (other instanceof LdapPrincipal) {
			if (this.equals(other)) {
				return true;
			}
			return containsLdapPrincipal((LdapPrincipal) other);
		}
		return false;
	}

	@Override
	public final void checkValidForUserX(User user) throws IllegalPrincipalUserMappingException {
		checkUserNotGroupX();
	}

	@Override
	public final Set<Principal> getAvailableMembersInternal() {
		final Set<Principal> results = new LinkedHashSet<>();
		getLdapMembers(results);
		return results;
	}

	@Override
	protected final void getMembersInternalImpl(Context context, Collection<? super Principal> results, boolean enforcePermissions) {
		getLdapMembers(results);
	}

	@Override
	protected final void onPreLoad() {}

	@Override
	protected final boolean isLdapMember(Principal principal) {
		// Passing null only fills the cache, so the contains check below always sees a loaded set.
		getLdapMembers(null);
		return this.groupMembers.contains(principal);
	}

	@Override
	protected synchronized void getLdapMembers(Collection<? super Principal> members) {
		if (this.groupMembers == null) {
			this.groupMembers = new HashSet<>();

			final boolean recurse = searchNestedGroups();
			loadLdapMembers(this.groupMembers, recurse);
		}

		if (members != null) {
			members.addAll(this.groupMembers);
		}
	}

	private final boolean containsLdapPrincipal(LdapPrincipal other) {
		// Mode 1 asks the other principal whether it is a member of this group; any other value
		// checks this group's cached members.
		if (getLdapType().getLdapConfig().getGroupMembershipSearch() == 1) {
			return other.isLdapMemberOf(this);
		}
		return this.isLdapMember(other);
	}
}
