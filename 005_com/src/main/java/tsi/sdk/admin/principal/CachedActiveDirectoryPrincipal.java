/*
 * Presents an Active Directory principal that keeps only its type, id, object type and encoding,
 * and forwards almost every query and refresh to an underlying ActiveDirectoryPrincipal obtained
 * through getOrLoadWrappedInstanceFromCache. No field holds that underlying object, so each
 * forwarded call fetches it again through wrappedInstance. When a fresh underlying principal must
 * be built, createInstance and doRefresh both go through newInstance, which picks the group or
 * user factory of the principal type from the object type. The methods that add behaviour of their
 * own are contains, getMembersInternalImpl and doRefresh; isCacheWrapper reports true so shared
 * code can tell this wrapper from a plain principal.
 */
package tsi.sdk.admin.principal;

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
import java.util.Map;
import java.util.Set;

import tsi.cache.CreateInstance;
import tsi.sdk.props.ProfilePictureProperty;

public final class CachedActiveDirectoryPrincipal extends AbstractActiveDirectoryPrincipal implements CreateInstance {

    /**
     * The incoming object type is converted with Principal_.ObjectTypeImpl.get before it reaches
     * the superclass, so the objectType field that newInstance switches on holds that converted
     * value.
     */
    public CachedActiveDirectoryPrincipal(ActiveDirectoryType type, String id, Principal.ObjectType objectType, String encoding) {
        super(type, id, Principal_.ObjectTypeImpl.get(objectType), encoding);
    }

    @Override
    public final Date getLastRefreshed() {
        return wrappedInstance().getLastRefreshed();
    }

    /**
     * Ignores both the key and the profile: every call builds a brand-new, unwrapped principal
     * through newInstance, so the result depends only on this object's type, id, object type and
     * encoding.
     */
    @Override
    public final CacheableObject createInstance(CacheKey key, CacheableProfile prof) {
        return newInstance();
    }

    /**
     * The instanceof test runs first and && short-circuits, so a principal that is not an
     * AbstractActiveDirectoryPrincipal gives false without fetching the wrapped instance;
     * otherwise the wrapped principal decides, with the skip set passed along unchanged.
     */
    @Override
    public final boolean contains(Principal principal, Set<Object> skip) {
        return principal instanceof AbstractActiveDirectoryPrincipal && wrappedInstance().contains(principal, skip);
    }

    @Override
    public final boolean isGroup() {
        return wrappedInstance().isGroup();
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
    public final String getName() {
        return wrappedInstance().getName();
    }

    @Override
    public final void getMemberOf(Context context, Collection<? super Principal> ancestorGroups) {
        wrappedInstance().getMemberOf(context, ancestorGroups);
    }

    @Override
    public final void getDetails(Context context, Map<String, String> details) {
        wrappedInstance().getDetails(context, details);
    }

    @Override
    public final Set<Principal> getAvailableMembersInternal() {
        return wrappedInstance().getAvailableMembersInternal();
    }

    @Override
    public final String getSecurityId() {
        return wrappedInstance().getSecurityId();
    }

    @Override
    public final ActiveDirectoryID getADID() {
        return wrappedInstance().getADID();
    }

    @Override
    public final Iterable<ActiveDirectoryID> getActiveDirectoryMemberOf() {
        return wrappedInstance().getActiveDirectoryMemberOf();
    }

    @Override
    public final boolean isActiveDirectoryGroupMemberOf(ActiveDirectoryID adid) {
        return wrappedInstance().isActiveDirectoryGroupMemberOf(adid);
    }

    @Override
    public void addUserProfileDetails(Context context, GetPutProperty prop) {
        wrappedInstance().addUserProfileDetails(context, prop);
    }

    @Override
    public void checkValidForUserX(User user) throws IllegalPrincipalUserMappingException {
        wrappedInstance().checkValidForUserX(user);
    }

    @Override
    public final tsi.sdk.props.ProfilePictureProperty getCustomProfilePicture() {
        return wrappedInstance().getCustomProfilePicture();
    }

    @Override
    public final tsi.sdk.props.ProfilePictureProperty getCustomProfilePictureIfPresent() {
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
     * Always true for this class.
     */
    @Override
    protected final boolean isCacheWrapper() {
        return true;
    }

    /**
     * Preloading is delegated to the wrapped principal, which receives the same tracker.
     */
    @Override
    protected final void doPreload(PrincipalCacheFiller.Tracker preloadTracker) {
        wrappedInstance().preload(preloadTracker);
    }

    /**
     * The fresh principal comes from newInstance, the same builder createInstance uses, so a
     * refresh and a cache load produce the same kind of object.
     */
    @Override
    protected final void doRefresh(PrincipalCacheFiller.Tracker preloadTracker) {
        /* perform the refresh by creating a new instance
         * and then passing *this* instance as the cache
         * wrapper (no need to wrap it unnecessarily!) */
        refreshByCreatingNewCachedInstance(preloadTracker, newInstance(), this);
    }

    /**
     * The wrapped principal is fetched once and reused for both the group check and the member
     * lookup; for a non-group the result collection is left exactly as passed in.
     */
    @Override
    protected final void getMembersInternalImpl(Context context, Collection<? super Principal> result, boolean permissionsCheckRequired) {
        ActiveDirectoryPrincipal wrapped = wrappedInstance();

        // Only groups have members
        if (wrapped.isGroup()) {
            wrapped.getMembersInternalImpl(context, result, permissionsCheckRequired);
        }
    }

    @Override
    protected final void mergeID(ActiveDirectoryID mergeStartingInstance) {
        wrappedInstance().mergeID(mergeStartingInstance);
    }

    /**
     * Passes ActiveDirectoryPrincipal.class together with this object, whose createInstance method
     * builds a new principal through newInstance; every delegating method in the class gets its
     * target here.
     */
    private final ActiveDirectoryPrincipal wrappedInstance() {
        return getOrLoadWrappedInstanceFromCache(ActiveDirectoryPrincipal.class, this);
    }

    /**
     * GROUP and ROLE both go to the group factory and every other object type, USER included, goes
     * to the user factory; each factory call receives the published type of objectType plus this
     * object's id and encoding. For example, a ROLE principal is built by
     * createNormalPrincipalForGroup with ROLE's published type.
     */
    private final ActiveDirectoryPrincipal newInstance() {
        ActiveDirectoryPrincipal newInstance;

        switch (objectType) {
            case GROUP:
            case ROLE:
                newInstance = getType().createNormalPrincipalForGroup(objectType.getPublishedType(), id, encoding);
                break;

            default:
                // if we don't know what to do, just treat it as a user
                newInstance = getType().createNormalPrincipalForUser(objectType.getPublishedType(), id, encoding);
                break;
        }

        return newInstance;
    }

}
