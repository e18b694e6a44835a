/*
 * A cache-facing principal that holds only the type, id, object type and encoding, and forwards
 * nearly every call to a full LdapPrincipal taken from the principal cache. Each forwarded call
 * goes through wrappedInstance(), which passes this object to the cache so that createInstance can
 * build a principal through newInstance. A refresh creates a new principal rather than changing
 * the cached one, and preload is handed to the wrapped principal. Group and role object types are
 * built through the type's group factory, and all other types through its user factory.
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
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.ProfilePictureProperty;

public class CachedLdapPrincipal extends AbstractLdapPrincipal implements CreateInstance {

  /**
   * Converts the published object type to the internal form that the superclass and the switch in
   * newInstance rely on.
   */
  public CachedLdapPrincipal(LdapType type, String id, Principal.ObjectType objectType, String encoding) {
    super(type, id, Principal_.ObjectTypeImpl.get(objectType), encoding);
  }

  @Override
  public final Date getLastRefreshed() {
    return wrappedInstance().getLastRefreshed();
  }
  
  /**
   * Cache callback: it ignores the key and profile and always builds a fresh principal from this
   * wrapper's own id, type and encoding.
   */
  @Override
  public final CacheableObject createInstance(CacheKey key, CacheableProfile prof) {
    return newInstance();
  }
  
  @Override
  public final String getName() {
    return wrappedInstance().getName();
  }

  @Override
  public final String getDistinguishedName() {
    return wrappedInstance().getDistinguishedName();
  }

  @Override
  public final void setAttributes(LdapAttributes attrs) {
    wrappedInstance().setAttributes(attrs);
  }

  @Override
  public final boolean isGroup() {
    return wrappedInstance().isGroup();
  }

  /**
   * Only an LdapPrincipal can be contained; any other kind returns false without touching the
   * cache.
   */
  @Override
  public final boolean contains(Principal other, Set<Object> skip) {
    if (other instanceof LdapPrincipal) {
      return wrappedInstance().contains(other, skip);
    } else {
      return false;
    }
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
   * Reports this principal as a cache wrapper rather than as the instance that holds the data.
   */
  @Override
  protected final boolean isCacheWrapper() {
    return true;
  }

  @Override
  protected final void doPreload(PrincipalCacheFiller.Tracker tracker) {
    wrappedInstance().preload(tracker);
  }

  /**
   * Builds a replacement principal and passes it, together with this wrapper, to the superclass
   * refresh, so the refresh works from a newly created instance instead of the current one.
   */
  @Override
  protected final void doRefresh(PrincipalCacheFiller.Tracker tracker) {
    refreshByCreatingNewCachedInstance(tracker, newInstance(), this);
  }

  /**
   * For a non-group the collection is left unchanged; the group check itself runs on the wrapped
   * instance and so may load it from the cache.
   */
  @Override
  protected final void getMembersInternalImpl(Context context,
                                              Collection<? super Principal> members,
                                              boolean enforcePermissions) {
    LdapPrincipal wrapped = wrappedInstance();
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
   * The delegating methods call this each time instead of keeping the principal in a field, so
   * each call picks up the principal that the cache currently holds.
   */
  private final LdapPrincipal wrappedInstance() {
    return getOrLoadWrappedInstanceFromCache(LdapPrincipal.class, this);
  }

  /**
   * GROUP and ROLE share the group factory, and every other object type, such as USER, falls
   * through to the user factory. Both factories receive the published object type, the id and the
   * encoding.
   */
  private final LdapPrincipal newInstance() {
    LdapPrincipal principal;
    switch (objectType) {
      case GROUP :
      case ROLE : {
        principal = getType().createNormalPrincipalForGroup(objectType.getPublishedType(),
            id,
            encoding);
        break;
      }
      default : {
        principal = getType().createNormalPrincipalForUser(objectType.getPublishedType(),
            id,
            encoding);
        break;
      }
    }
    return principal;
  }
}
