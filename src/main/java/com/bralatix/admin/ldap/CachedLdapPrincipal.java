/*
 * Presents an LDAP principal whose data lives in a separately cached LdapPrincipal. Nearly every
 * accessor first fetches that backing object through wrappedInstance(), which loads it into the
 * principal cache on demand, and then delegates to it. newInstance builds the backing principal
 * through the LDAP type, creating a group or a user according to isGroup(). The cache reaches
 * newInstance through createInstance, and doRefresh uses it to swap in a fresh copy. Preloading
 * and LDAP membership queries likewise run against the wrapped instance.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.cache.CacheableProfile;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import tsi.cache.CreateInstance;
import tsi.sdk.props.ProfilePictureProperty;

/**
 * A cached wrapper for {@link LdapPrincipal}.
 */
public class CachedLdapPrincipal extends AbstractLdapPrincipal implements CreateInstance {

	public CachedLdapPrincipal(LdapType type, String id, Principal.ObjectType objectType, String encoding) {
		// The published Principal.ObjectType is converted with getObjectTypeImpl because the
		// superclass constructor expects an ObjectTypeImpl.
		super(type, id, getObjectTypeImpl(objectType), encoding);
	}

	@Override
	public final Date getLastRefreshed() {
		return wrappedInstance().getLastRefreshed();
	}

	/*
	 * CreateInstance interface
	 */
	@Override
	public final CacheableObject createInstance(CacheKey cacheKey, CacheableProfile cacheProfile) {
		// The cache key and profile are not consulted. Every call builds a brand-new backing
		// principal from this wrapper's id, encoding and object type.
		return newInstance();
	}

	/**
	 * Passthroughs to the wrapped instance.
	 */

	@Override
	public final String getName() {
		return wrappedInstance().getName();
	}

	@Override
	public final String getDistinguishedName() {
		return wrappedInstance().getDistinguishedName();
	}

	

	/**
	 * Passes the attributes through to the wrapped instance.
	 */
	@Override
	public final void setAttributes(LdapAttributes attrs) {
		wrappedInstance().setAttributes(attrs);
	}



	@Override
	public final boolean contains(Principal obj, Set<Object> seen) {
		// Only LdapPrincipal arguments are checked against the wrapped data. Any other argument
		// returns false without touching the cache.
		if (obj instanceof LdapPrincipal)
			return wrappedInstance().contains(obj, seen);
		else return false;
	}

	@Override
	public final boolean isVisible(Context context) {
		return wrappedInstance().isVisible(context);
	}

	@Override
	public final boolean isValid() {
		return wrappedInstance().isValid();
	}

	@Override
	public final String getDefaultAccountName() {
		return wrappedInstance().getDefaultAccountName();
	}

	@Override
	public final String getFullName() {
		return wrappedInstance().getFullName();
	}

	@Override
	public final Set<String> getEmailAddressesImpl() {
		return wrappedInstance().getEmailAddressesImpl();
	}
	
	@Override
	public void getMemberOf(Context context, Collection<? super Principal> memberOf) {
		wrappedInstance().getMemberOf(context, memberOf);
	}


	@Override
	public void addUserProfileDetails(Context context, GetPutProperty properties) {
		wrappedInstance().addUserProfileDetails(context, properties);
	}

	@Override
	public void checkValidForUserX(User user) throws IllegalPrincipalUserMappingException {
		wrappedInstance().checkValidForUserX(user);
	}

	@Override
	public final Set<Principal> getAvailableMembersInternal() {
		return wrappedInstance().getAvailableMembersInternal();
	}

	@Override
	public final ProfilePictureProperty getCustomProfilePicture() {
		return wrappedInstance().getCustomProfilePicture();
	}
	
	@Override
	public final ProfilePictureProperty getCustomProfilePictureIfPresent() {
		return wrappedInstance().getCustomProfilePictureIfPresent();
	}
	
	@Override
	public final Date getProfilePictureLastRefreshed() {
		return wrappedInstance().getProfilePictureLastRefreshed();
	}
	

	@Override
	public final boolean refreshProfileIfOutdated() throws IOException {
		return wrappedInstance().refreshProfileIfOutdated();
	}

	@Override
	public final void refreshProfile() throws IOException {
		wrappedInstance().refreshProfile();
	}

	@Override
	public final boolean refreshExternalProfilePicture() throws IOException {
		return wrappedInstance().refreshExternalProfilePicture();
	}

	@Override
	public final boolean removeExternalProfilePicture() throws IOException {
		return wrappedInstance().removeExternalProfilePicture();
	}

	/**
	 * @return true
	 */
	@Override
	protected final boolean isCacheWrapper() {
		return true;
	}
	
	@Override
	protected final void doPreload(PrincipalCacheFiller.Tracker tracker) {
		wrappedInstance().preload(tracker);
	}

	@Override
	protected final void doRefresh(PrincipalCacheFiller.Tracker tracker) {
		// Rather than updating the cached object in place, refresh builds a new backing instance
		// and hands it, together with this wrapper, to the inherited refresh routine.
		this.refreshByCreatingNewCachedInstance(tracker, newInstance(), this);
	}

	@Override
	protected final void getMembersInternalImpl(Context context, Collection<? super Principal> members,
			boolean enforcePermissions) {
		LdapPrincipal wrapped = wrappedInstance();
		// Only groups have members, so for a user the collection is left unchanged.
		if (wrapped.isGroup()) {
			wrapped.getMembersInternalImpl(context, members, enforcePermissions);
		}
	}

	@Override
	protected final void getLdapMembers(Collection<? super Principal> members) {
		wrappedInstance().getLdapMembers(members);
	}

	@Override
	protected boolean isLdapMember(Principal principal) {
		return wrappedInstance().isLdapMember(principal);
	}

	@Override
	protected void getLdapMemberOf(Collection<? super Principal> memberOf) {
		wrappedInstance().getLdapMemberOf(memberOf);
	}

	@Override
	protected boolean isLdapMemberOf(LdapPrincipal group) {
		return wrappedInstance().isLdapMemberOf(group);
	}
	
	/**
	 * Methods must always call this: it ensures the principal is loaded 
	 * and cached.
	 * 
	 * @return the wrapped instance.
	 */
	private final LdapPrincipal wrappedInstance() {
		// The lookup passes the expected LdapPrincipal class and this wrapper. Every passthrough
		// above depends on it to return a loaded backing principal.
		return getOrLoadWrappedInstanceFromCache(LdapPrincipal.class, this);
	}
	
	/**
	 * Create the backing principal through the LDAP type.
	 * 
	 * @return either a normal LDAP group or user, depending on the group status
	 */
	private final LdapPrincipal newInstance() {
		// Both branches reuse the stored object type's published form, together with this
		// wrapper's id and encoding, so the backing principal carries the same identity as the
		// wrapper.
		if (isGroup()) {
			return this.getLdapType().createNormalPrincipalForGroup(this.objectType.getPublishedType(), this.id, this.encoding);
		}
		else {
			return this.getLdapType().createNormalPrincipalForUser(this.objectType.getPublishedType(), this.id, this.encoding);
		}
	}
}
