/*
 * A lightweight Active Directory principal that declares no principal data of its own and forwards
 * nearly every query, refresh and profile call to a full ActiveDirectoryPrincipal obtained through
 * getOrLoadWrappedInstanceFromCache. That full principal is built by newInstance, which picks the
 * group or user factory of the ActiveDirectoryType from the object type. The same factory backs
 * createInstance, which this class offers as a CreateInstance, and doRefresh, which hands a fresh
 * instance to refreshByCreatingNewCachedInstance. The wrapped principal is fetched again on each
 * call rather than kept in a field of this class, and contains and getMembersInternalImpl filter
 * before they delegate.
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

public final class CachedActiveDirectoryPrincipal extends AbstractActiveDirectoryPrincipal
                                             implements CreateInstance
{
    public CachedActiveDirectoryPrincipal(final ActiveDirectoryType activeDirectoryType,
                                          final String id,
                                          final ObjectType objectType,
                                          final String encoding)
    {
        // The public object type goes through getObjectTypeImpl before reaching the superclass
        // constructor, so getObjectType later returns that converted form, which newInstance
        // switches on.
        super(activeDirectoryType, id, getObjectTypeImpl(objectType), encoding);
    }

    @Override
    public final Date getLastRefreshed()
    {
        return wrappedInstance().getLastRefreshed();
    }

    @Override
    public final CacheableObject createInstance(final CacheKey key,
                                                final CacheableProfile prof)
    {
        // The key and profile are ignored. The new principal comes only from this wrapper's own
        // type, id and encoding, so the wrapper that supplies the factory also decides what is
        // built.
        return newInstance();
    }

    @Override
    public final boolean contains(final Principal other,
                                  final Set<Object> traversedCollections)
    {
        // Any principal that is not an AbstractActiveDirectoryPrincipal is answered false at once,
        // without loading the wrapped instance.
        if (other instanceof AbstractActiveDirectoryPrincipal)
        {
            return wrappedInstance().contains(other, traversedCollections);
        }
        else
        {
            return false;
        }
    }

    @Override
    public final boolean isVisible(final Context context)
    {
        return wrappedInstance().isVisible(context);
    }

    @Override
    public final boolean isValid()
    {
        return wrappedInstance().isValid();
    }

    @Override
    public final String getDefaultAccountName()
    {
        return wrappedInstance().getDefaultAccountName();
    }

    @Override
    public final String getFullName()
    {
        return wrappedInstance().getFullName();
    }

    @Override
    public final Set<String> getEmailAddressesImpl()
    {
        return wrappedInstance().getEmailAddressesImpl();
    }

    @Override
    public final String getName()
    {
        return wrappedInstance().getName();
    }

    @Override
    public final void getMemberOf(final Context context,
                                  final Collection<? super Principal> groups)
    {
        wrappedInstance().getMemberOf(context, groups);
    }

    @Override
    public final void getDetails(final Context context,
                                 final Map<String, String> details)
    {
        wrappedInstance().getDetails(context, details);
    }

    @Override
    public final Set<Principal> getAvailableMembersInternal()
    {
        return wrappedInstance().getAvailableMembersInternal();
    }

    @Override
    public final String getSecurityId()
    {
        return wrappedInstance().getSecurityId();
    }

    @Override
    public final ActiveDirectoryID getADID()
    {
        return wrappedInstance().getADID();
    }

    @Override
    public final Iterable<ActiveDirectoryID> getActiveDirectoryMemberOf()
    {
        return wrappedInstance().getActiveDirectoryMemberOf();
    }

    @Override
    public final boolean isActiveDirectoryGroupMemberOf(final ActiveDirectoryID adid)
    {
        return wrappedInstance().isActiveDirectoryGroupMemberOf(adid);
    }

    @Override
    public void addUserProfileDetails(final Context context,
                                      final GetPutProperty target)
    {
        wrappedInstance().addUserProfileDetails(context, target);
    }

    @Override
    public void checkValidForUserX(final User aUser)
           throws IllegalPrincipalUserMappingException
    {
        wrappedInstance().checkValidForUserX(aUser);
    }

    @Override
    public final ProfilePictureProperty getCustomProfilePicture()
    {
        return wrappedInstance().getCustomProfilePicture();
    }

    @Override
    public final ProfilePictureProperty getCustomProfilePictureIfPresent()
    {
        return wrappedInstance().getCustomProfilePictureIfPresent();
    }

    @Override
    public final Date getProfilePictureLastRefreshed()
    {
        return wrappedInstance().getProfilePictureLastRefreshed();
    }

    @Override
    public final boolean refreshProfileIfOutdated()
           throws IOException
    {
        return wrappedInstance().refreshProfileIfOutdated();
    }

    @Override
    public final void refreshProfile()
           throws IOException
    {
        wrappedInstance().refreshProfile();
    }

    @Override
    public final boolean refreshExternalProfilePicture()
           throws IOException
    {
        return wrappedInstance().refreshExternalProfilePicture();
    }

    @Override
    public final boolean removeExternalProfilePicture()
           throws IOException
    {
        return wrappedInstance().removeExternalProfilePicture();
    }

    @Override
    protected final boolean isCacheWrapper()
    {
        // Returns true to mark this object as a wrapper around a cached principal rather than a
        // full principal.
        return true;
    }

    @Override
    protected final void doPreload(final PrincipalCacheFiller.Tracker tracker)
    {
        // Preloading is passed to the wrapped principal with the same tracker, so loading it here
        // may already fill the cache entry.
        wrappedInstance().preload(tracker);
    }

    @Override
    protected final void doRefresh(final PrincipalCacheFiller.Tracker tracker)
    {
        // The refresh does not update the cached principal in place. It builds a brand new
        // principal and passes it, together with this wrapper, to the superclass refresh.
        refreshByCreatingNewCachedInstance(tracker, newInstance(), this);
    }

    @Override
    protected final void getMembersInternalImpl(final Context context,
                                                final Collection<? super Principal> result,
                                                final boolean visibleOnly)
    {
        // The wrapped instance is fetched once into a local so that the group check and the member
        // lookup both use the same object.
        final ActiveDirectoryPrincipal principal = wrappedInstance();

        // Only groups add members; for a user principal the result collection is left unchanged.
        if (principal.isGroup())
        {
            principal.getMembersInternalImpl(context, result, visibleOnly);
        }
    }

    @Override
    protected final void mergeID(final ActiveDirectoryID anADID)
    {
        wrappedInstance().mergeID(anADID);
    }

    // The real principal held in the cache, loaded on demand.
    private ActiveDirectoryPrincipal wrappedInstance()
    {
        return getOrLoadWrappedInstanceFromCache(ActiveDirectoryPrincipal.class, this);
    }

    private ActiveDirectoryPrincipal newInstance()
    {
        // The switch uses getObjectType(), while the factory calls read the objectType field's
        // published type. GROUP and USER are the only accepted cases.
        return switch (getObjectType()) {
            case StandardObjectType.GROUP ->
                getActiveDirectoryType().createNormalPrincipalForGroup(objectType.getPublishedType(), id, encoding);
            case StandardObjectType.USER ->
                getActiveDirectoryType().createNormalPrincipalForUser(objectType.getPublishedType(), id, encoding);
            // Any other object type, such as a custom one, cannot be wrapped and fails with the
            // type's string as the message.
            default ->
                throw new IllegalArgumentException(getObjectType().toString());
        };
    }
}
